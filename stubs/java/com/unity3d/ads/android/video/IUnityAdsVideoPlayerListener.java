// Stand-in for com.unity3d.ads.android.video.IUnityAdsVideoPlayerListener (Unity Ads SDK).
package com.unity3d.ads.android.video;

import android.media.MediaPlayer;
import android.view.View;

import com.unity3d.ads.android.webapp.UnityAdsWebData.UnityAdsVideoPosition;

public interface IUnityAdsVideoPlayerListener {
    void onCompletion(MediaPlayer mp);

    void onBackButtonClicked(View videoPlayerView);

    void onEventPositionReached(UnityAdsVideoPosition position);

    void onVideoHidden();

    void onVideoPlaybackError();

    void onVideoPlaybackStarted();

    void onVideoSkip();
}
