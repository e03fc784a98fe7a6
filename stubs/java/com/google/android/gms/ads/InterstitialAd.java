// Stand-in for com.google.android.gms.ads.InterstitialAd (AdMob); in-process, test member: static setTestFill(boolean).
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.common.api.InProcessRegistry;

/**
 * Not loaded unless a test gives a fill. With a fill, loadAd loads the ad and posts onAdLoaded;
 * show posts onAdOpened and onAdClosed, and the ad stays unloaded until the next loadAd.
 */
public final class InterstitialAd {
    private static volatile boolean testFill;

    private volatile AdListener listener;
    private volatile boolean loaded;

    public InterstitialAd(Context context) {
    }

    /** Test member: whether the next loads get an ad. */
    public static void setTestFill(boolean fill) {
        testFill = fill;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        // Without a test fill no callback comes, whereas AdMob reports onAdFailedToLoad.
        if (testFill) {
            loaded = true;
            final AdListener l = listener;
            InProcessRegistry.post(new Runnable() {
                @Override
                public void run() {
                    l.onAdLoaded();
                }
            });
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (loaded) {
            loaded = false;
            final AdListener l = listener;
            InProcessRegistry.post(new Runnable() {
                @Override
                public void run() {
                    l.onAdOpened();
                }
            });
            InProcessRegistry.post(new Runnable() {
                @Override
                public void run() {
                    l.onAdClosed();
                }
            });
        }
    }
}
