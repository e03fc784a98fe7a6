// Stand-in for com.unity3d.ads.android.UnityAds (Unity Ads SDK); in-process, test member: setTestReady(boolean ready).
package com.unity3d.ads.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Cannot show unless a test made it ready. Callbacks go to the listener last given to init.
 */
public final class UnityAds {

    private static volatile IUnityAdsListener listener;
    private static volatile boolean ready;

    private UnityAds() {
    }

    /**
     * Only keeps the listener; onFetchCompleted never comes, where the real SDK reports its ad
     * fetch.
     */
    public static void init(Activity activity, String gameId, IUnityAdsListener unityAdsListener) {
        listener = unityAdsListener;
    }

    public static void setDebugMode(boolean debugMode) {
    }

    public static void setTestMode(boolean testMode) {
    }

    public static boolean canShow() {
        return ready;
    }

    /**
     * When ready, posts show, video start, completion and hide, and uses up the readiness.
     */
    public static boolean show() {
        final IUnityAdsListener l = listener;
        if (!ready || l == null) {
            return false;
        }
        ready = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                l.onShow();
                l.onVideoStarted();
                l.onVideoCompleted("reward", false);
                l.onHide();
            }
        });
        return true;
    }

    public static void changeActivity(Activity activity) {
    }

    /**
     * Test member: makes an ad ready (or not).
     */
    public static void setTestReady(boolean testReady) {
        ready = testReady;
    }
}
