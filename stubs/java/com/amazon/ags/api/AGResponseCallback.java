// Stand-in for com.amazon.ags.api.AGResponseCallback (Amazon GameCircle).
package com.amazon.ags.api;

public interface AGResponseCallback<T> {
    void onComplete(T result);
}
