// Stand-in for com.chartboost.sdk.Chartboost (Chartboost SDK); in-process, test members: setTestRewardedVideo(String location, int reward), setTestInterstitial(String location, boolean ready), setTestMoreApps(String location, boolean ready).
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Nothing is ready at a location unless a test made it ready. Caching and lifecycle calls do
 * nothing.
 */
public final class Chartboost {

    private static volatile ChartboostDelegate delegate;
    // Reward per location with a ready rewarded video.
    private static final Map<String, Integer> rewardedVideos = new ConcurrentHashMap<String, Integer>();
    private static final Set<String> interstitials = ConcurrentHashMap.newKeySet();
    private static final Set<String> moreApps = ConcurrentHashMap.newKeySet();

    private Chartboost() {
    }

    public static void startWithAppId(Activity activity, String appId, String appSignature) {
    }

    public static void setDelegate(ChartboostDelegate chartboostDelegate) {
        delegate = chartboostDelegate;
    }

    public static void onCreate(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    /**
     * Nothing is fetched and no didCacheRewardedVideo follows, unlike Chartboost, which reports
     * the cached video to the delegate.
     */
    public static void cacheRewardedVideo(String location) {
    }

    public static boolean hasRewardedVideo(String location) {
        return rewardedVideos.containsKey(location);
    }

    /**
     * Asks the delegate first; if it agrees, posts display, complete and dismiss and uses up the
     * readiness.
     */
    public static void showRewardedVideo(final String location) {
        final ChartboostDelegate d = delegate;
        if (!rewardedVideos.containsKey(location) || d == null || !d.shouldDisplayRewardedVideo(location)) {
            return;
        }
        final int reward = rewardedVideos.remove(location);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                d.didDisplayRewardedVideo(location);
                d.didCompleteRewardedVideo(location, reward);
                d.didDismissRewardedVideo(location);
            }
        });
    }

    public static void cacheInterstitial(String location) {
    }

    public static boolean hasInterstitial(String location) {
        return interstitials.contains(location);
    }

    /**
     * This only uses up readiness and no delegate call follows, unlike Chartboost, which reports
     * display and dismissal.
     */
    public static void showInterstitial(String location) {
        interstitials.remove(location);
    }

    public static void cacheMoreApps(String location) {
    }

    public static boolean hasMoreApps(String location) {
        return moreApps.contains(location);
    }

    public static void showMoreApps(String location) {
        moreApps.remove(location);
    }

    /**
     * Test member: makes a rewarded video ready at the location, paying the given reward.
     */
    public static void setTestRewardedVideo(String location, int reward) {
        rewardedVideos.put(location, reward);
    }

    /**
     * Test member: makes an interstitial ready (or not) at the location.
     */
    public static void setTestInterstitial(String location, boolean ready) {
        if (ready) {
            interstitials.add(location);
        } else {
            interstitials.remove(location);
        }
    }

    /**
     * Test member: makes the more-apps page ready (or not) at the location.
     */
    public static void setTestMoreApps(String location, boolean ready) {
        if (ready) {
            moreApps.add(location);
        } else {
            moreApps.remove(location);
        }
    }
}
