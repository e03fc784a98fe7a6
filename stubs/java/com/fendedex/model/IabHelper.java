// Stand-in for the Google Play in-app billing helper (IabHelper); in-process, test member: static setTestPaid(PrivateKey signingKey).
package com.fendedex.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.gson.JsonObject;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * No purchase is paid unless a test gave a signing key. With a key, a purchase gets Play's purchase
 * JSON signed SHA1withRSA by that key, so only the key matching the app info's google_key passes
 * PurchaseVerifier.
 */
class IabHelper {
    private static final Logger log = LoggerFactory.getLogger(IabHelper.class);

    // Response codes of the billing service.
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;

    private static volatile PrivateKey testSigningKey;

    boolean setupDone;
    boolean disposed;
    Context context;
    ServiceConnection serviceConnection;
    Object billingService;
    PurchaseFinishedListener purchaseListener;
    private boolean debugLogging;

    interface PurchaseFinishedListener {
        void onPurchaseFinished(PayError result, Purchase purchase);
    }

    static class ComboneSetupListener {
        ComboneSetupListener(GooglePayment payment, ServerAppInfo appInfo) {
        }
    }

    static class ComboneInventoryListener {
        ComboneInventoryListener(GooglePayment payment) {
        }
    }

    static class ComboneServiceConnectionListener {
        ComboneServiceConnectionListener(GooglePayment payment) {
        }
    }

    IabHelper(Context context) {
        this.context = context;
    }

    void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    void logDebug(String msg) {
        if (debugLogging) {
            log.debug(msg);
        }
    }

    void startSetup(ComboneSetupListener listener) {
        // Marks setup done without binding the billing service and never calls the listener,
        // unlike the helper, which reports the bind result.
        setupDone = true;
    }

    boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Always false here; the helper returns true for its own request code.
        return false;
    }

    /**
     * Posts a failure (unpaid) unless a test gave a signing key; then posts a success with a
     * signed purchase of the sku whose developer payload is extraData.
     */
    void launchPurchaseFlow(Activity act, String sku, String itemType, final PurchaseFinishedListener listener,
            String extraData) {
        purchaseListener = listener;
        PayError result = new PayError(RESULT_USER_CANCELED, "User canceled.");
        Purchase purchase = null;
        PrivateKey key = testSigningKey;
        if (key != null) {
            JsonObject json = new JsonObject();
            json.addProperty("orderId", "GPA." + UUID.randomUUID());
            json.addProperty("packageName", act.getPackageName());
            json.addProperty("productId", sku);
            json.addProperty("purchaseTime", System.currentTimeMillis());
            json.addProperty("purchaseState", 0);
            json.addProperty("developerPayload", extraData);
            String data = json.toString();
            try {
                Signature sig = Signature.getInstance("SHA1withRSA");
                sig.initSign(key);
                sig.update(data.getBytes());
                String signature = Base64.encodeToString(sig.sign(), Base64.NO_WRAP);
                result = new PayError(RESULT_OK, "Success");
                purchase = new Purchase(itemType, data, signature);
            } catch (GeneralSecurityException e) {
                log.warn("Exception", e);
            }
        }
        final PayError finalResult = result;
        final Purchase finalPurchase = purchase;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(finalResult, finalPurchase);
            }
        });
    }

    /**
     * Test member: purchases are paid and signed with this key; null makes them unpaid again.
     */
    static void setTestPaid(PrivateKey signingKey) {
        testSigningKey = signingKey;
    }
}
