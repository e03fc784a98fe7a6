// Stand-in for com.amazon.ags.api.AGResponseHandle (Amazon GameCircle).
package com.amazon.ags.api;

public interface AGResponseHandle<T> {
    void setCallback(AGResponseCallback<T> callback);
}
