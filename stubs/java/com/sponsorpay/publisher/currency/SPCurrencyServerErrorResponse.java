// Stand-in for com.sponsorpay.publisher.currency.SPCurrencyServerErrorResponse (SponsorPay / Fyber SDK); type only.
package com.sponsorpay.publisher.currency;

public class SPCurrencyServerErrorResponse {
}
