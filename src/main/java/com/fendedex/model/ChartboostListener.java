/*
 * Chartboost delegate that ties rewarded-video events to the app. Display and dismissal are
 * reported through AppUtils, and a completed view also reports its reward. After each completion,
 * dismissal or failed load, another video is requested for the same location so one stays cached.
 * failureCount counts load failures since the last completion or dismissal, and re-caching after
 * failures stops once it reaches 50. The other callbacks only log and defer to the base class.
 */
package com.fendedex.model;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ChartboostListener extends ChartboostDelegate {
    private static final Logger log = LoggerFactory.getLogger(ChartboostListener.class);
    /**
     * Reset only by a completion or a dismissal; a successful cache leaves it unchanged.
     */
    private int failureCount = 0;


    @Override
    public void didCacheRewardedVideo(final String location) {
        if (log.isDebugEnabled()) {
            log.debug("didCacheRewardedVideo(String) - start");
        }
        super.didCacheRewardedVideo(location);
        if (log.isDebugEnabled()) {
            log.debug("didCacheRewardedVideo(String) - end");
        }
    }



    @Override
    public void didClickRewardedVideo(final String location) {
        if (log.isDebugEnabled()) {
            log.debug("didClickRewardedVideo(String) - start");
        }
        super.didClickRewardedVideo(location);
        if (log.isDebugEnabled()) {
            log.debug("didClickRewardedVideo(String) - end");
        }
    }

    @Override
    public void didCompleteRewardedVideo(final String location, final int reward) {
        if (log.isDebugEnabled()) {
            log.debug("didCompleteRewardedVideo(String, int) - start");
        }
        // Completion first reports the content dismissed, then caches the next video, then reports
        // the reward before clearing the failure count.
        AppUtils.notifyAdContentDismiss();
        super.didCompleteRewardedVideo(location, reward);
        Chartboost.cacheRewardedVideo(location);
        
        AppUtils.notifyAdBuyResult(reward);
        failureCount = 0;
        if (log.isDebugEnabled()) {
            log.debug("didCompleteRewardedVideo(String, int) - end");
        }
    }

    @Override
    public void didDismissRewardedVideo(final String location) {
        if (log.isDebugEnabled()) {
            log.debug("didDismissRewardedVideo(String) - start");
        }

        // Dismissal without completion reports no reward but still caches the next video and
        // clears the failure count.
        AppUtils.notifyAdContentDismiss();
        super.didDismissRewardedVideo(location);
        Chartboost.cacheRewardedVideo(location);
        failureCount = 0;
        if (log.isDebugEnabled()) {
            log.debug("didDismissRewardedVideo(String) - end");
        }
    }

    @Override
    public void didDisplayRewardedVideo(final String location) {
        if (log.isDebugEnabled()) {
            log.debug("didDisplayRewardedVideo(String) - start");
        }

        // Tells the app that ad content is now on screen.
        AppUtils.notifyAdContentShow();
        super.didDisplayRewardedVideo(location);
        if (log.isDebugEnabled()) {
            log.debug("didDisplayRewardedVideo(String) - end");
        }
    }
    
    @Override
    public void didFailToLoadRewardedVideo(String location,
            CBError.CBImpressionError e) {
        if (log.isDebugEnabled()) {
            log.debug("didFailToLoadRewardedVideo(String, CBImpressionError) - start");
        }

        log.debug("chartboost error:{}", e);
        super.didFailToLoadRewardedVideo(location, e);
        // Retries stop at the 50th failure: the 49th still re-caches because 49 < 50, the 50th
        // does not.
        failureCount ++;
        if (failureCount < 50) {
            Chartboost.cacheRewardedVideo(location);
        }
        if (log.isDebugEnabled()) {
            log.debug("didFailToLoadRewardedVideo(String, CBImpressionError) - end");
        }
    }



    @Override
    public boolean shouldDisplayRewardedVideo(String location) {
        if (log.isDebugEnabled()) {
            log.debug("shouldDisplayRewardedVideo(String) - start");
        }

        // The base class's decision is returned unchanged.
        boolean shouldDisplay = super.shouldDisplayRewardedVideo(location);
        if (log.isDebugEnabled()) {
            log.debug("shouldDisplayRewardedVideo(String) - end");
        }
        return shouldDisplay;
    }
}
