/*
 * Wraps a Flurry interstitial: the constructor starts the agent with the project key and fetches
 * the first ad. Display and close are reported to AdSettings, and each close fetches the next ad,
 * so isReady turns true again once that ad arrives.
 */
package com.fendedex.model;

import android.app.Activity;

import com.flurry.android.FlurryAgent;
import com.flurry.android.ads.FlurryAdInterstitial;
import com.flurry.android.ads.FlurryAdInterstitialListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FlurryInterstitialAd extends AdProvider {


    private static final Logger logger = LoggerFactory.getLogger(FlurryInterstitialAd.class);
    private FlurryAdInterstitial ad;
    private FlurryAdInterstitialListener listener = new FlurryAdInterstitialListener() {
        @Override
        public final void onFetched(FlurryAdInterstitial adInterstitial) {
            logger.info("onFetched()");
        }

        @Override
        public final void onDisplay(FlurryAdInterstitial adInterstitial) {
            logger.info("onDisplay()");
            AdSettings.getInstance().showAd();
        }

        @Override
        public final void onClose(FlurryAdInterstitial adInterstitial) {
            logger.info("onClose()");
            AdSettings.getInstance().onAdClosed();
            // Without this fetch, isReady would stay false after the first ad has been shown.
            ad.fetchAd();
        }
    };

    public FlurryInterstitialAd(Activity activity, String projectKey, String adspace) {
        logger.debug("adspace:{}", adspace);
        FlurryAgent.init(activity, projectKey);
        ad = new FlurryAdInterstitial(activity, adspace);
        ad.setListener(listener);
        ad.fetchAd();
    }

    @Override
    public final boolean isReady() {
        // False until a fetch has finished.
        return ad.isReady();
    }

    @Override
    public final void show() {
        ad.displayAd();
    }
}
