/*
 * Wraps the static UnityAds SDK as an AdProvider. The constructor starts the SDK with this object
 * as its listener, readiness and showing map to UnityAds.canShow and UnityAds.show, and onResume
 * hands the SDK the current activity. SDK callbacks report back to the installed AdSettings:
 * onShow calls showAd, onHide calls onAdClosed and then starts the SDK again, and onVideoCompleted
 * calls canShowAd with the ad count. The remaining callbacks only log at debug level.
 */
package com.fendedex.model;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.View;

import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;
import com.unity3d.ads.android.video.IUnityAdsVideoPlayerListener;
import com.unity3d.ads.android.webapp.UnityAdsWebData.UnityAdsVideoPosition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UnityAds 广告供应商
 */
class UnityAdsNetwork extends AdProvider implements IUnityAdsListener, IUnityAdsVideoPlayerListener {

    private static final Logger logger = LoggerFactory.getLogger(UnityAdsNetwork.class);

    // activity 对象
    private Activity activity;

    // 游戏唯一的 ID
    private String gameId;

    /**
     * The activity and game id are kept because onHide calls UnityAds.init again with them; the
     * stored activity is always the one given here.
     */
    public UnityAdsNetwork(Activity activity, String gameId) {
        this.activity = activity;
        this.gameId = gameId;

        logger.info("UnityAds:{}", gameId);

        // Debug and test mode both follow AdSettings.isDebugMode and are set after init; with no
        // settings installed, both are off.
        UnityAds.init(activity, gameId, this);
        // 设置是否为调试模式
        UnityAds.setDebugMode(AdSettings.getInstance().isDebugMode());
        // 设置是否为测试模式
        UnityAds.setTestMode(AdSettings.getInstance().isDebugMode());
    }

    /*
     * (非 Javadoc)
     * @see com.fendedex.model.AdProvider#isReady()
     */
    @Override
    public final boolean isReady() {
        if (logger.isDebugEnabled()) {
            logger.debug("isAdAppEnabled()");
        }

        // Readiness is whatever UnityAds.canShow reports on each call; nothing is cached in this
        // object.
        return UnityAds.canShow();
    }

    /*
     * (非 Javadoc)
     * @see com.fendedex.model.AdProvider#show()
     */
    @Override
    public final void show() {
        if (logger.isDebugEnabled()) {
            logger.debug("startAdAppShow()");
        }
        UnityAds.show();
    }

    /*
     * (非 Javadoc)
     * @see com.fendedex.model.AdProvider#onResume(android.app.Activity)
     */
    @Override
    public final void onResume(Activity activity) {
        if (logger.isDebugEnabled()) {
            logger.debug("onActivityResume()");
        }

        // Only the SDK is given the resumed activity; the activity field that onHide uses is not
        // updated.
        UnityAds.changeActivity(activity);
    }

    /*
     * (非 Javadoc)
     * @see com.unity3d.ads.android.video.IUnityAdsVideoPlayerListener#onCompletion(android.media.MediaPlayer)
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The video player callbacks log at debug level and take no other action.
        if (logger.isDebugEnabled()) {
            logger.debug("onCompletion()");
        }
    }

    /*
     * (非 Javadoc)
     * @see com.unity3d.ads.android.video.IUnityAdsVideoPlayerListener#onBackButtonClicked(android.view.View)
     */
    @Override
    public void onBackButtonClicked(View videoPlayerView) {
        if (logger.isDebugEnabled()) {
            logger.debug("onBackButtonClicked()");
        }
    }

    /*
     * (非 Javadoc)
     * @see com.unity3d.ads.android.video.IUnityAdsVideoPlayerListener#onEventPositionReached(com.unity3d.ads.android.webapp.UnityAdsWebData.UnityAdsVideoPosition)
     */
    @Override
    public void onEventPositionReached(UnityAdsVideoPosition position) {
        if (logger.isDebugEnabled()) {
            logger.debug("onEventPositionReached()");
        }
    }

    /*
     * (非 Javadoc)
     * @see com.unity3d.ads.android.video.IUnityAdsVideoPlayerListener#onVideoHidden()
     */
    @Override
    public void onVideoHidden() {
        if (logger.isDebugEnabled()) {
            logger.debug("onVideoHidden()");
        }
    }

    /*
     * (非 Javadoc)
     * @see com.unity3d.ads.android.video.IUnityAdsVideoPlayerListener#onVideoPlaybackError()
     */
    @Override
    public void onVideoPlaybackError() {
        if (logger.isDebugEnabled()) {
            logger.debug("onVideoPlaybackError()");
        }
    }

    /*
     * (非 Javadoc)
     * @see com.unity3d.ads.android.video.IUnityAdsVideoPlayerListener#onVideoPlaybackStarted()
     */
    @Override
    public void onVideoPlaybackStarted() {
        if (logger.isDebugEnabled()) {
            logger.debug("onVideoPlaybackStarted()");
        }
    }

    /*
     * (非 Javadoc)
     * @see com.unity3d.ads.android.video.IUnityAdsVideoPlayerListener#onVideoSkip()
     */
    @Override
    public void onVideoSkip() {
        if (logger.isDebugEnabled()) {
            logger.debug("onVideoSkip()");
        }
    }

    /*
     * (非 Javadoc)
     * @see com.unity3d.ads.android.IUnityAdsListener#onFetchCompleted()
     */
    @Override
    public void onFetchCompleted() {
        if (logger.isDebugEnabled()) {
            logger.debug("onFetchCompleted()");
        }
    }

    /*
     * (非 Javadoc)
     * @see com.unity3d.ads.android.IUnityAdsListener#onFetchFailed()
     */
    @Override
    public void onFetchFailed() {
        if (logger.isDebugEnabled()) {
            logger.debug("onFetchFailed()");
        }
    }

    /*
     * (非 Javadoc)
     * @see com.unity3d.ads.android.IUnityAdsListener#onHide()
     */
    @Override
    public void onHide() {
        if (logger.isDebugEnabled()) {
            logger.debug("onHide()");
        }

        // Closing is reported before the SDK is started again, so the settings see the close even
        // if init then throws.
        AdSettings.getInstance().onAdClosed();
        // Re-runs init with the constructor's activity and game id, registering this object as the
        // listener again.
        UnityAds.init(activity, gameId, this);
    }

    /*
     * (非 Javadoc)
     * @see com.unity3d.ads.android.IUnityAdsListener#onShow()
     */
    @Override
    public void onShow() {
        if (logger.isDebugEnabled()) {
            logger.debug("onShow()");
        }

        // Each show that the SDK reports is passed on to the settings.
        AdSettings.getInstance().showAd();
    }

    /*
     * (非 Javadoc)
     * @see com.unity3d.ads.android.IUnityAdsListener#onVideoCompleted(java.lang.String, boolean)
     */
    @Override
    public void onVideoCompleted(String rewardItemKey, boolean skipped) {
        if (logger.isDebugEnabled()) {
            logger.debug("onVideoCompleted() {} {}", rewardItemKey, skipped);
        }

        // canShowAd runs for every completed video, skipped or not, and its boolean result is
        // dropped. Any throwable is logged so it doesn't escape into the SDK callback.
        try {
            AdSettings.getInstance().canShowAd(AdManager.getAdCount());
        } catch (Throwable e) {
            logger.warn("Exception", e);
        }
    }

    /*
     * (非 Javadoc)
     * @see com.unity3d.ads.android.IUnityAdsListener#onVideoStarted()
     */
    @Override
    public void onVideoStarted() {
        if (logger.isDebugEnabled()) {
            logger.debug("onVideoStarted()");
        }
    }

}
