// Stand-in for a Flurry interstitial ad (no Flurry SDK member is called); in-process, test member: static setTestReady(boolean ready).
package com.fendedex.model;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Not ready unless a test made it ready. Showing does what an interstitial's open and close
 * callbacks do.
 */
class FlurryInterstitialAd extends AdProvider {

    private static volatile boolean ready;

    FlurryInterstitialAd(Activity activity, String projectKey, String adspace) {
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void show() {
        if (!ready) {
            return;
        }
        ready = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AdSettings.getInstance().showAd();
                AdSettings.getInstance().onAdClosed();
            }
        });
    }

    /**
     * Test member: makes an ad ready (or not).
     */
    static void setTestReady(boolean testReady) {
        ready = testReady;
    }
}
