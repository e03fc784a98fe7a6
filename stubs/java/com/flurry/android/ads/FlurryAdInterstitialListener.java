// Stand-in for com.flurry.android.ads.FlurryAdInterstitialListener (Flurry SDK): the callbacks the stand-in posts.
package com.flurry.android.ads;

/**
 * Flurry's listener also declares onError and other callbacks.
 */
public interface FlurryAdInterstitialListener {

    void onFetched(FlurryAdInterstitial adInterstitial);

    void onDisplay(FlurryAdInterstitial adInterstitial);

    void onClose(FlurryAdInterstitial adInterstitial);
}
