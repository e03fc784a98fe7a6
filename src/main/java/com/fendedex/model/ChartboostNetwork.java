/*
 * Adapts Chartboost to AdProvider, using the "Default" location for rewarded video and adding
 * static helpers for interstitials and More Apps. Each readiness check returns whether an ad of
 * its kind is cached and, when none is, requests one so a later check can succeed. onStart
 * requests all three kinds before the base start runs.
 */
package com.fendedex.model;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ChartboostNetwork extends AdProvider {

    private static final Logger log = LoggerFactory.getLogger(ChartboostNetwork.class);

    @Override
    public final boolean isReady() {
        // A false answer also starts caching, so a first call typically returns false and a later
        // one true once the SDK has the video.
        boolean ready = Chartboost.hasRewardedVideo("Default");
        if (!ready) {
            Chartboost.cacheRewardedVideo("Default");
        }
        return ready;
    }

    @Override
    public final void show() {
        Chartboost.showRewardedVideo("Default");
    }

    @Override
    public final void onStart(Activity act) {
        // Caches all three ad kinds up front so they can be ready when first asked for.
        log.info("charboost cache start");
        Chartboost.cacheRewardedVideo("Default");
        Chartboost.cacheInterstitial("Default");
        Chartboost.cacheMoreApps("Default");
        super.onStart(act);
    }

    public static void showVideo() {
        Chartboost.showInterstitial("Default");
    }

    public static boolean isVideoReady() {
        boolean ready = Chartboost.hasInterstitial("Default");
        if (!ready) {
            Chartboost.cacheInterstitial("Default");
        }
        return ready;
    }

    public static void showAd() {
        Chartboost.showMoreApps("Default");
    }

    public static boolean isAdReady() {
        boolean ready = Chartboost.hasMoreApps("Default");
        if (!ready) {
            Chartboost.cacheMoreApps("Default");
        }
        return ready;
    }

}
