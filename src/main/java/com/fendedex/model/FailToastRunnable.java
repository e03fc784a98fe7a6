/*
 * Shows the CODE_FAIL string as a long toast; startPurchase posts it to the UI thread when
 * purchasing is not ready.
 */
package com.fendedex.model;

import android.app.Activity;
import android.widget.Toast;

import com.fendedex.sdk.r.R;

final class FailToastRunnable implements Runnable {
    private final Activity activity;

    FailToastRunnable(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        Toast.makeText(activity, this.activity.getResources().getString(R.string.CODE_FAIL),
                Toast.LENGTH_LONG).show();
    }
}
