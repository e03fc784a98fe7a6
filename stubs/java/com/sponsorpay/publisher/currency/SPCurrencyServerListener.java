// Stand-in for com.sponsorpay.publisher.currency.SPCurrencyServerListener (SponsorPay / Fyber SDK).
package com.sponsorpay.publisher.currency;

public interface SPCurrencyServerListener {
    void onSPCurrencyDeltaReceived(SPCurrencyServerSuccessfulResponse response);

    void onSPCurrencyServerError(SPCurrencyServerErrorResponse response);
}
