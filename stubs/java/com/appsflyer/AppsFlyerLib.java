// Stand-in for com.appsflyer.AppsFlyerLib (AppsFlyer SDK); all calls do nothing.
package com.appsflyer;

import android.content.Context;

public final class AppsFlyerLib {

    private AppsFlyerLib() {
    }

    public static void setAppsFlyerKey(String key) {
    }

    public static void sendTracking(Context context) {
    }

    public static void setAppUserId(String id) {
    }
}
