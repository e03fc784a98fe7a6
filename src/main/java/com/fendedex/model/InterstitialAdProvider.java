/*
 * Wraps a Google Mobile Ads interstitial as an AdProvider. The constructor builds one AdRequest,
 * adding this device as a test device in debug mode, and loads it. The listener reloads with that
 * request after each close and after load failures, and it reports opens and closes to AdSettings.
 * isReady reflects the loaded state, and onResume resets the failure count and reloads when
 * nothing is loaded.
 */
package com.fendedex.model;

import android.app.Activity;
import android.provider.Settings;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class InterstitialAdProvider extends AdProvider {


    private static final Logger logger = LoggerFactory.getLogger(InterstitialAdProvider.class);
    private InterstitialAd ad;
    // Built once with the test device in debug mode; the reloads use it too.
    private AdRequest request;
    private AdListener listener = new AdListener() {
        @Override
        public final void onAdClosed() {
            logger.info("onAdClosed()");
            // Reloading right after a close keeps an ad ready for the next show.
            ad.loadAd(request);
            AdSettings.getInstance().onAdClosed();
            super.onAdClosed();
        }

        @Override
        public final void onAdFailedToLoad(int errorCode) {
            logger.info("onAdFailedToLoad() {}", errorCode);
            super.onAdFailedToLoad(errorCode);
            // The first 50 failures in a row each trigger a reload, since the count is 0 to 49
            // when tested. From the 51st failure on, no reload happens until onAdLoaded or
            // onResume resets the count to 0.
            if (failCount.get() < 50) {
                ad.loadAd(request);
            }
            failCount.incrementAndGet();
        }


        @Override
        public final void onAdLeftApplication() {
            logger.info("onAdLeftApplication()");
            super.onAdLeftApplication();
        }

        @Override
        public final void onAdLoaded() {
            logger.info("onAdLoaded()");
            failCount.set(0);
            super.onAdLoaded();
        }

        @Override
        public final void onAdOpened() {
            logger.info("onAdOpened()");
            super.onAdOpened();
            AdSettings.getInstance().showAd();
        }
    };

    public InterstitialAdProvider(Activity activity, String unitId) {
        logger.debug("unit_id:{}", unitId);
        ad = new InterstitialAd(activity);
        ad.setAdListener(listener);
        ad.setAdUnitId(unitId);
        AdRequest.Builder builder = new AdRequest.Builder();
        if (AdSettings.getInstance().isDebugMode()) {
            // The test device id is what AdsCallback.digest returns for the ANDROID_ID bytes,
            // uppercased with Locale.US so the default locale cannot change the letters.
            builder.addTestDevice(AdsCallback.digest(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes()).toUpperCase(Locale.US));
        }
        request = builder.build();
        ad.loadAd(request);
    }

    @Override
    public final boolean isReady() {
        return ad.isLoaded();
    }

    @Override
    public final void show() {
        ad.show();
    }

    /**
     * Consecutive load failures; the listener reads it only when callbacks fire, after
     * construction has set it.
     */
    private AtomicInteger failCount = new AtomicInteger();

    @Override
    public final void onResume(Activity activity) {
        failCount.set(0);
        if (ad != null && !ad.isLoaded()) {
            ad.loadAd(request);
        }
        super.onResume(activity);
    }
}
