// Stand-in for com.google.android.gms.ads.AdView (AdMob); a banner that loads nothing, AppUtils only shows or hides it.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public final class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Loads nothing here, unlike AdMob, which requests an ad for the banner.
     */
    public void loadAd(AdRequest request) {
    }
}
