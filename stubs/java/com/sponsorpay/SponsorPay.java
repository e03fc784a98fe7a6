// Stand-in for com.sponsorpay.SponsorPay (SponsorPay / Fyber SDK); in-process, does nothing.
package com.sponsorpay;

import android.app.Activity;

public final class SponsorPay {

    private SponsorPay() {
    }

    /**
     * Answers the app id as the credentials token.
     */
    public static String start(String appId, String userId, String securityToken, Activity activity) {
        return appId;
    }
}
