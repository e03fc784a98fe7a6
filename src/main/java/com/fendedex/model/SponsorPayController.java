/*
 * Runs SponsorPay rewarded video offers as an AdProvider. onResume starts the SDK and requests an
 * offer, and the SDK answers through the listener callbacks here. An available offer stores its
 * intent, which makes isReady true and lets show launch it once. An unavailable offer starts a
 * background retry 20 seconds later. Closing the video and currency deltas are reported to
 * AdSettings, and the counter serves both as the lock around pendingIntent and as the retry count.
 */
package com.fendedex.model;

import android.app.Activity;
import android.content.Intent;

import com.sponsorpay.SponsorPay;
import com.sponsorpay.publisher.SponsorPayPublisher;
import com.sponsorpay.publisher.currency.SPCurrencyServerErrorResponse;
import com.sponsorpay.publisher.currency.SPCurrencyServerListener;
import com.sponsorpay.publisher.currency.SPCurrencyServerSuccessfulResponse;
import com.sponsorpay.publisher.mbe.SPBrandEngageRequestListener;
import com.sponsorpay.publisher.mbe.player.caching.SPCacheManager;

import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SponsorPayController extends AdProvider implements SPCurrencyServerListener, SPBrandEngageRequestListener {


    static final Logger logger = LoggerFactory.getLogger(SponsorPayController.class);

    Activity activity;
    private Intent pendingIntent;
    private String appId;
    private String userId;
    /**
     * Lock for pendingIntent and count of retries; onResume and a newly available offer reset it
     * to 0.
     */
    AtomicInteger counter = new AtomicInteger();


    public SponsorPayController(Activity activity, String appId, String userId) {
        this.activity = activity;
        this.appId = appId;
        this.userId = userId;
    }

    @Override
    public final void onResume(Activity activity) {
        super.onResume(activity);
        if (logger.isInfoEnabled()) {
            logger.info("onResume onResume() {} {}", appId, userId);
        }

        synchronized (counter) {
            counter.set(0);
            // Both return values are only logged; the offer itself comes back through the
            // callbacks on this object.
            String sponsorPayRet = SponsorPay.start(appId, null, userId, activity);
            long startTime = System.currentTimeMillis();
            boolean requested = SponsorPayPublisher.getIntentForMBEActivity(activity, this, this);
            logger.debug("costtime f2:{}", (System.currentTimeMillis() - startTime));

            logger.info("sponsorPayRet:{} flag:{}", sponsorPayRet, requested);
            // Cached video downloads resume here and pause in onPause; a failure is logged and
            // does not stop the resume.
            try {
                SPCacheManager.resumeDownloads(activity.getApplicationContext());
            } catch (Exception e) {
                logger.warn("Exception", e);
            }
        }
    }

    @Override
    public final boolean isReady() {
        // Ready only while an intent from onSPBrandEngageOffersAvailable has not yet been shown.
        return pendingIntent != null;
    }

    @Override
    public final void show() {
        synchronized (counter) {
            // Each stored intent is launched at most once with request code 1991, then cleared, so
            // isReady stays false until a new offer arrives.
            if (pendingIntent != null) {
                AdSettings.getInstance().showAd();
                activity.startActivityForResult(pendingIntent, 1991);
            }

            pendingIntent = null;
        }

    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request 1991 is handled; AdSettings hears that the ad closed
        // whatever the status, and CLOSE_FINISHED only adds a log line.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1991:
                    String status = data.getStringExtra("ENGAGEMENT_STATUS");
                    if ("CLOSE_FINISHED".equalsIgnoreCase(status)) {
                        logger.info("onActivityResult success");
                    }
                    AdSettings.getInstance().onAdClosed();
                    break;
            }
        }

    }

    @Override
    public final void onStart(Activity activity) {
        super.onStart(activity);
    }

    @Override
    public final void onStop(Activity activity) {
        super.onStop(activity);
    }

    @Override
    public final void onPause(Activity activity) {
        super.onPause(activity);
        try {
            SPCacheManager.pauseDownloads(activity.getApplicationContext());
        } catch (Exception e) {
            logger.warn("Exception", e);
        }

    }


    @Override
    public void onSPBrandEngageError(String message) {
        logger.warn("error:{}", message);
    }

    @Override
    public void onSPBrandEngageOffersAvailable(final Intent intent) {
        synchronized (counter) {
            logger.info("SPBrandEngage - intent available");
            // Storing the intent and resetting the counter under the lock keeps show and later
            // retries consistent.
            this.pendingIntent = intent;
            counter.set(0);
        }
    }

    @Override
    public void onSPBrandEngageOffersNotAvailable() {
        logger.info("SPBrandEngage - no offers for the moment");
        synchronized (counter) {
            // Each "no offers" answer starts a thread that, while the counter is below 100, waits
            // 20000 ms and asks again on the UI thread; the counter grows on every run, so after
            // 100 runs retries stop until it is reset.
            new Thread() {
                @Override
                public void run() {
                    if (counter.get() < 100) {
                        try {
                            Thread.sleep(20000);
                        } catch (Exception e) {
                            logger.warn("Exception", e);
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                boolean requested = SponsorPayPublisher.getIntentForMBEActivity(activity, SponsorPayController.this, SponsorPayController.this);
                                logger.info("onSPBrandEngageOffersNotAvailable not ok yer {}", requested);
                            }
                        });
                    }
                    counter.incrementAndGet();
                }
            }.start();
        }
    }


    @Override
    public void onSPCurrencyDeltaReceived(SPCurrencyServerSuccessfulResponse response) {
        logger.info("onSPCurrencyDeltaReceived:{}", response);
        // intValue drops any fraction, so a delta of 2.5 coins reaches AdSettings as 2.
        BigDecimal deltaOfCoins = new BigDecimal(response.getDeltaOfCoins());
        AdSettings.getInstance().canShowAd(deltaOfCoins.intValue());
    }

    @Override
    public void onSPCurrencyServerError(SPCurrencyServerErrorResponse response) {
        logger.warn("onSPCurrencyServerError:{}", response);
    }
}
