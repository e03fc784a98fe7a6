// Stand-in for com.sponsorpay.publisher.currency.SPCurrencyServerSuccessfulResponse (SponsorPay / Fyber SDK).
package com.sponsorpay.publisher.currency;

public class SPCurrencyServerSuccessfulResponse {

    private final double deltaOfCoins;

    /**
     * For the stand-in's own use.
     */
    public SPCurrencyServerSuccessfulResponse(double deltaOfCoins) {
        this.deltaOfCoins = deltaOfCoins;
    }

    public double getDeltaOfCoins() {
        return deltaOfCoins;
    }
}
