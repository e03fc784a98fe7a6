/*
 * Wraps the shared VunglePub instance as an AdProvider. The constructor initialises it with the
 * app id and registers this object for its events, and then pause, resume, readiness and showing
 * are forwarded to it. Of the events, onAdStart reports a show and onAdEnd a close to the
 * installed AdSettings, and a fully watched video calls canShowAd with AdManager's ad count. The
 * other events only log.
 */
package com.fendedex.model;

import android.app.Activity;

import com.vungle.publisher.AdConfig;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class VungleNetwork extends AdProvider implements EventListener {

    private static final Logger logger = LoggerFactory.getLogger(VungleNetwork.class);

    /**
     * VunglePub.getInstance hands out one process-wide publisher, so every instance of this class
     * drives the same SDK object.
     */
    private final VunglePub vunglePub = VunglePub.getInstance();

    protected VungleNetwork(Activity activity, String appId) {
        if (logger.isInfoEnabled()) {
            logger.info("VungleApp(Activity, String) - app_id={}", appId);
        }

        // The activity is used only for this init call and is not kept.
        vunglePub.init(activity, appId);

        // 注册事件监听
        vunglePub.setEventListeners(this);
    }

    /*
     * (non-Javadoc)
     * @see com.fendedex.model.AdProvider#onPause(android.app.Activity)
     */
    @Override
    public final void onPause(Activity activity) {
        if (logger.isInfoEnabled()) {
            logger.info("VungleApp onActivityPause()");
        }

        vunglePub.onPause();
    }

    /*
     * (非 Javadoc)
     * @see com.fendedex.model.AdProvider#isReady()
     */
    @Override
    public final boolean isReady() {
        if (logger.isInfoEnabled()) {
            logger.info("VungleApp isAdPlayable()");
        }

        return vunglePub.isAdPlayable();
    }

    /*
     * (non-Javadoc)
     * @see com.fendedex.model.AdProvider#onResume(android.app.Activity)
     */
    @Override
    public final void onResume(Activity activity) {
        if (logger.isInfoEnabled()) {
            logger.info("VungleApp onResume()");
        }

        vunglePub.onResume();
    }

    /*
     * (非 Javadoc)
     * @see com.fendedex.model.AdProvider#show()
     */
    @Override
    public final void show() {
        if (logger.isInfoEnabled()) {
            logger.info("VungleApp startAd()");
        }

        // Each play uses a new AdConfig with default settings, so no options carry over between
        // plays.
        AdConfig adConfig = new AdConfig();
        vunglePub.playAd(adConfig);
    }

    /*
     * (non-Javadoc)
     * @see com.vungle.publisher.EventListener#onAdEnd(boolean)
     */
    @Override
    public void onAdEnd(boolean wasCallToActionClicked) {
        if (logger.isInfoEnabled()) {
            logger.info("VungleApp onAdEnd(boolean) - flag={}", wasCallToActionClicked);
        }

        // Reports the close for every end, whatever wasCallToActionClicked says.
        AdSettings.getInstance().onAdClosed();
    }

    /*
     * (non-Javadoc)
     * @see com.vungle.publisher.EventListener#onAdPlayableChanged(boolean)
     */
    @Override
    public void onAdPlayableChanged(boolean isAdPlayable) {
        if (logger.isInfoEnabled()) {
            logger.info("VungleApp onAdPlayableChanged(boolean) - flag={}", isAdPlayable);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.vungle.publisher.EventListener#onAdStart()
     */
    @Override
    public void onAdStart() {
        if (logger.isInfoEnabled()) {
            logger.info("VungleApp onAdStart()");
        }

        AdSettings.getInstance().showAd();
    }

    /*
     * (non-Javadoc)
     * @see com.vungle.publisher.EventListener#onAdUnavailable(java.lang.String)
     */
    @Override
    public void onAdUnavailable(String reason) {
        // Unavailable ads are only logged; nothing is reported to AdSettings.
        if (logger.isInfoEnabled()) {
            logger.info("VungleApp onAdUnavailable(String) - reason={}", reason);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.vungle.publisher.EventListener#onVideoView(boolean, int, int)
     */
    @Override
    public void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis) {
        if (logger.isInfoEnabled()) {
            logger.info("VungleApp onVideoView(boolean, int, int) - isCompletedView={}, watchedMillis={}, videoDurationMillis={}", isCompletedView, watchedMillis, videoDurationMillis);
        }

        // 视频被完整观看
        if (isCompletedView) {
            // Partial views, with isCompletedView false, report nothing, and the boolean result of
            // canShowAd is dropped.
            AdSettings.getInstance().canShowAd(AdManager.getAdCount());
        }
    }

}
