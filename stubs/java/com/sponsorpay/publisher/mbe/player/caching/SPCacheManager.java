// Stand-in for com.sponsorpay.publisher.mbe.player.caching.SPCacheManager (SponsorPay / Fyber SDK); does nothing.
package com.sponsorpay.publisher.mbe.player.caching;

import android.content.Context;

public final class SPCacheManager {

    private SPCacheManager() {
    }

    /**
     * Pauses nothing here; the real call pauses video caching.
     */
    public static void pauseDownloads(Context context) {
    }

    public static void resumeDownloads(Context context) {
    }
}
