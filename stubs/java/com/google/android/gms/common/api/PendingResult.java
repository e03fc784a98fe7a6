// Stand-in for com.google.android.gms.common.api.PendingResult (Google Play services); the stand-in's results come from InProcessRegistry.pending and are posted to the main looper.
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
