package com.fendedex.model;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ChartboostNetwork extends AdProvider {

    private static final Logger log = LoggerFactory.getLogger(ChartboostNetwork.class);

    @Override
    public final boolean isReady() {
        boolean b = Chartboost.hasRewardedVideo("Default");
        if (!b) {
            Chartboost.cacheRewardedVideo("Default");
        }
        return b;
    }

    @Override
    public final void show() {
        Chartboost.showRewardedVideo("Default");
    }

    @Override
    public final void onStart(Activity act) {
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
        boolean b = Chartboost.hasInterstitial("Default");
        if (!b) {
            Chartboost.cacheInterstitial("Default");
        }
        return b;
    }

    public static void showAd() {
        Chartboost.showMoreApps("Default");
    }

    public static boolean isAdReady() {
        boolean b = Chartboost.hasMoreApps("Default");
        if (!b) {
            Chartboost.cacheMoreApps("Default");
        }
        return b;
    }

}
