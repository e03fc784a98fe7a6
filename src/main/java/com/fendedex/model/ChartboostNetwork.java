package com.fendedex.model;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ChartboostNetwork extends AdProvider {

    private static final Logger log = LoggerFactory.getLogger(ChartboostNetwork.class);

    @Override
    public final boolean isRewardedVideoReady() {
        boolean b = Chartboost.hasRewardedVideo("Default");
        if (!b) {
            Chartboost.cacheRewardedVideo("Default");
        }
        return b;
    }

    @Override
    public final void showRewardedVideo() {
        Chartboost.showRewardedVideo("Default");
    }

    @Override
    public final void startCaching(Activity act) {
        log.info("charboost cache start");
        Chartboost.cacheRewardedVideo("Default");
        Chartboost.cacheInterstitial("Default");
        Chartboost.cacheMoreApps("Default");
        super.startCaching(act);
    }

    public static void showInterstitial() {
        Chartboost.showInterstitial("Default");
    }

    public static boolean hasInterstitial() {
        boolean b = Chartboost.hasInterstitial("Default");
        if (!b) {
            Chartboost.cacheInterstitial("Default");
        }
        return b;
    }

    public static void showMoreApps() {
        Chartboost.showMoreApps("Default");
    }

    public static boolean hasMoreApps() {
        boolean b = Chartboost.hasMoreApps("Default");
        if (!b) {
            Chartboost.cacheMoreApps("Default");
        }
        return b;
    }

}
