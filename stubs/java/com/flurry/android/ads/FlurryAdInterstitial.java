// Stand-in for com.flurry.android.ads.FlurryAdInterstitial (Flurry SDK); in-process, test member: static setTestFill(boolean).
package com.flurry.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Not ready unless a test gives a fill. With a fill, fetchAd makes the ad ready and posts onFetched;
 * displayAd posts onDisplay and onClose, and the ad stays not ready until the next fetchAd.
 */
public final class FlurryAdInterstitial {
    private static volatile boolean testFill;

    private volatile FlurryAdInterstitialListener listener;
    private volatile boolean ready;

    public FlurryAdInterstitial(Context context, String adSpace) {
    }

    /** Test member: whether the next fetches get an ad. */
    public static void setTestFill(boolean fill) {
        testFill = fill;
    }

    public void setListener(FlurryAdInterstitialListener listener) {
        this.listener = listener;
    }

    /**
     * Without a fill this stub never calls back, unlike Flurry, which reports the failure through
     * onError.
     */
    public void fetchAd() {
        if (testFill) {
            ready = true;
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onFetched(FlurryAdInterstitial.this);
                }
            });
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void displayAd() {
        if (ready) {
            ready = false;
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onDisplay(FlurryAdInterstitial.this);
                }
            });
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onClose(FlurryAdInterstitial.this);
                }
            });
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
