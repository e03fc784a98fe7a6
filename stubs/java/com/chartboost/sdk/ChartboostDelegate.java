// Stand-in for com.chartboost.sdk.ChartboostDelegate (Chartboost SDK); no-op bodies that subclasses call through super.
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

/**
 * Unlike Chartboost's class, no interstitial or more-apps callbacks exist here.
 */
public abstract class ChartboostDelegate {

    public void didCacheRewardedVideo(String location) {
    }

    public void didClickRewardedVideo(String location) {
    }

    public void didCompleteRewardedVideo(String location, int reward) {
    }

    public void didDismissRewardedVideo(String location) {
    }

    public void didDisplayRewardedVideo(String location) {
    }

    public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
    }

    public boolean shouldDisplayRewardedVideo(String location) {
        return true;
    }
}
