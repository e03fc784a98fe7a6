// Stand-in for com.unity3d.ads.android.webapp.UnityAdsWebData (Unity Ads SDK); type only.
package com.unity3d.ads.android.webapp;

public final class UnityAdsWebData {

    public enum UnityAdsVideoPosition {
    }
}
