/*
 * Wraps an AdColony rewarded-video zone as an AdProvider. The constructor configures the SDK for
 * one app and zone, registers this object for reward and availability callbacks, and creates the
 * zone's ad object. show reports the display to the shared AdSettings before playing. The reward
 * callback reports the close, passes on the reward amount when the reward succeeded, and replaces
 * the ad. Pause and resume go straight to the SDK.
 */
package com.fendedex.model;

import android.app.Activity;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AdColonyVideoAd extends AdProvider implements AdColonyAdAvailabilityListener, AdColonyV4VCListener {

    private static final Logger logger = LoggerFactory.getLogger(AdColonyVideoAd.class);
    private String zoneId;
    private AdColonyV4VCAd ad;

    public AdColonyVideoAd(Activity context, String appId, String zoneId) {
        this.zoneId = zoneId;
        AdColony.configure(context, null, appId, zoneId);
        AdColony.addV4VCListener(this);
        AdColony.addAdAvailabilityListener(this);
        ad = new AdColonyV4VCAd(zoneId);
    }

    @Override
    public final boolean isReady() {
        return ad.isReady();
    }

    @Override
    public final void show() {
        AdSettings.getInstance().showAd();
        ad.show();
    }


    @Override
    public final void onPause(Activity activity) {
        AdColony.pause();
    }

    @Override
    public final void onResume(Activity activity) {
        AdColony.resume(activity);
    }

    @Override
    public void onAdColonyAdAvailabilityChange(boolean available, String zone) {
        logger.info("flag:{} zone:{}", available, zone);
    }

    @Override
    public void onAdColonyV4VCReward(AdColonyV4VCReward adColonyV4VCReward) {
        AdSettings.getInstance().onAdClosed();
        if (adColonyV4VCReward.success()) {
            AdSettings.getInstance().canShowAd(adColonyV4VCReward.amount());
        }
        // A new ad object for the stored zone is built after every reward callback, so the next
        // isReady and show use a fresh instance.
        ad = new AdColonyV4VCAd(zoneId);
    }
}
