package com.fendedex.model;

import android.app.Activity;
import android.content.Intent;

/**
 * One ad network in AdManager; the lifecycle hooks are no-ops unless overridden.
 */
abstract class AdProvider {

    /**
     * Subclasses must answer this themselves; no default is given.
     */
    public abstract boolean isReady();

    public abstract void show();

    public void onStart(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    /**
     * Unlike the AdsCallback hook, this one gets no activity.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
