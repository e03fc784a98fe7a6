// Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services); the stand-in never reports a connection failure, so none is made.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public final class ConnectionResult {

    private ConnectionResult() {
    }

    public boolean hasResolution() {
        // Always false here, whatever went wrong.
        return false;
    }

    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("no resolution");
    }
}
