// Stand-in for com.flurry.android.FlurryAgent (Flurry SDK); in-process, keeps nothing.
package com.flurry.android;

import android.content.Context;

/**
 * Does nothing here, unlike Flurry, which starts its SDK with the key.
 */
public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static void init(Context context, String apiKey) {
    }
}
