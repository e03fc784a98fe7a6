// Stand-in for com.sponsorpay.utils.SponsorPayLogger (SponsorPay / Fyber SDK); does nothing.
package com.sponsorpay.utils;

public final class SponsorPayLogger {

    private SponsorPayLogger() {
    }

    /**
     * Has no effect here; the real call turns SDK logging on or off.
     */
    public static void enableLogging(boolean enable) {
    }
}
