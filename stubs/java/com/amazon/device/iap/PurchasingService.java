// Stand-in for com.amazon.device.iap.PurchasingService (Amazon In-App Purchasing); in-process, test member: setTestPaid(String sku).
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Responses go to the registered listener on the main looper. User data, purchase updates (no
 * receipts) and product data (no unavailable skus) answer SUCCESSFUL. A purchase answers FAILED
 * unless a test set a paid receipt for its sku; each paid receipt serves one purchase.
 */
public final class PurchasingService {

    /**
     * Fixed true in this stub, whereas in the library it reports whether the app really runs in
     * the sandbox.
     */
    public static final boolean IS_SANDBOX_MODE = true;

    private static final UserData USER = new UserData("sandbox_user", "US");
    private static final AtomicInteger receiptCount = new AtomicInteger();
    private static final List<String> paidSkus = Collections.synchronizedList(new ArrayList<String>());
    private static volatile PurchasingListener listener;

    private PurchasingService() {
    }

    /** Test member: the next purchase of this sku is paid and gets a new receipt. */
    public static void setTestPaid(String sku) {
        paidSkus.add(sku);
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId getUserData() {
        final RequestId requestId = new RequestId();
        post(new Runnable() {
            @Override
            public void run() {
                listener.onUserDataResponse(new UserDataResponse(requestId, UserDataResponse.RequestStatus.SUCCESSFUL, USER));
            }
        });
        return requestId;
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        final RequestId requestId = new RequestId();
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, USER, new ArrayList<Receipt>(), false));
            }
        });
        return requestId;
    }

    /**
     * The skus are ignored here and no product data comes back, where the library answers with
     * data for each known sku.
     */
    public static RequestId getProductData(Set<String> skus) {
        final RequestId requestId = new RequestId();
        post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, Collections.<String>emptySet()));
            }
        });
        return requestId;
    }

    public static RequestId purchase(String sku) {
        final RequestId requestId = new RequestId();
        final PurchaseResponse response;
        if (paidSkus.remove(sku)) {
            Receipt receipt = new Receipt("receipt_" + receiptCount.incrementAndGet(), sku);
            response = new PurchaseResponse(requestId, USER, PurchaseResponse.RequestStatus.SUCCESSFUL, receipt);
        } else {
            response = new PurchaseResponse(requestId, USER, PurchaseResponse.RequestStatus.FAILED, null);
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseResponse(response);
            }
        });
        return requestId;
    }

    /** Nothing is posted while no listener is registered. */
    private static void post(final Runnable delivery) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(delivery);
        }
    }
}
