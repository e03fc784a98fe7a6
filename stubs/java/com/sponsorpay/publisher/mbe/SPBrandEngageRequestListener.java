// Stand-in for com.sponsorpay.publisher.mbe.SPBrandEngageRequestListener (SponsorPay / Fyber SDK).
package com.sponsorpay.publisher.mbe;

import android.content.Intent;

public interface SPBrandEngageRequestListener {
    void onSPBrandEngageOffersAvailable(Intent intent);

    void onSPBrandEngageOffersNotAvailable();

    void onSPBrandEngageError(String message);
}
