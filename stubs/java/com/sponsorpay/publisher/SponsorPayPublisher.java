// Stand-in for com.sponsorpay.publisher.SponsorPayPublisher (SponsorPay / Fyber SDK); in-process, test member: setTestOffer(double coins).
package com.sponsorpay.publisher;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sponsorpay.publisher.currency.SPCurrencyServerListener;
import com.sponsorpay.publisher.currency.SPCurrencyServerSuccessfulResponse;
import com.sponsorpay.publisher.mbe.SPBrandEngageRequestListener;

/**
 * No offer is available unless a test made one. The request after an offer was handed out first
 * credits that offer's coins, once.
 */
public final class SponsorPayPublisher {

    // Coins of the offer a test made; null when there is none.
    private static Double offerCoins;
    // Coins of the offer handed out and not yet credited.
    private static Double pendingCoins;

    private SponsorPayPublisher() {
    }

    public static synchronized boolean getIntentForMBEActivity(Activity activity,
            final SPBrandEngageRequestListener requestListener, final SPCurrencyServerListener currencyListener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        if (pendingCoins != null) {
            final SPCurrencyServerSuccessfulResponse response = new SPCurrencyServerSuccessfulResponse(pendingCoins);
            pendingCoins = null;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    currencyListener.onSPCurrencyDeltaReceived(response);
                }
            });
        }
        if (offerCoins != null) {
            pendingCoins = offerCoins;
            offerCoins = null;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // An empty intent here; the real one starts the SDK's video activity.
                    requestListener.onSPBrandEngageOffersAvailable(new Intent());
                }
            });
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    requestListener.onSPBrandEngageOffersNotAvailable();
                }
            });
        }
        return true;
    }

    /**
     * Test member: makes one offer available that credits the given coins.
     */
    public static synchronized void setTestOffer(double coins) {
        offerCoins = coins;
    }
}
