/*
 * Receives the in-app purchasing SDK's callbacks and sends each purchase receipt to the server
 * through AccountApi. syncAmazonState requests user data, purchase updates and product data. A
 * successful product or updates response sets the ready flag, which startPurchase checks before
 * handing an order to PayOrderRunnable on the shared executor. That runnable and BuyOrderRunnable
 * store the server order id under the SDK request id in orderIds, so sendReceipt can attach it to
 * the matching receipt. sendReceipt tries the server up to three times, remembers handled receipt
 * ids, and reports the result on the UI thread when a callback is wanted.
 */
package com.fendedex.model;

import android.app.Activity;
import android.widget.Toast;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;
import com.fendedex.sdk.r.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AmazonPurchaseListener implements PurchasingListener {
    @SuppressWarnings("unused")
    final static Logger logger = LoggerFactory.getLogger(AmazonPurchaseListener.class);
    /**
     * Written by both the product-data and the purchase-updates callbacks, so whichever status
     * arrives last decides; startPurchase refuses to buy while it is false.
     */
    private boolean ready = false;
    /**
     * Ids of receipts the server accepted or told the client to clear; a receipt found here is not
     * sent again, and the list is saved as JSON through AppUtils.saveValue after each addition.
     */
    private List<String> sentReceiptIds = new ArrayList<>();
    /**
     * Purchase request id to server order txid, filled by BuyOrderRunnable and removed in
     * sendReceipt, so each txid is attached to one receipt at most.
     */
    Map<String, String> orderIds = new TreeMap<>();
    /**
     * The latest activity and order from startPurchase; the runnables read them to post to the UI
     * thread and to report errors.
     */
    Activity activity;
    OrderInfo payInfo;


    public AmazonPurchaseListener(Activity activity) {
        this.activity = activity;
        // Every SDK response, including those for requests made in syncAmazonState, is delivered
        // to this listener.
        PurchasingService.registerListener(activity.getApplicationContext(), this);
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {

        logger.info("AmazonPurchasingListener.onProductDataResponse:{}", response);

        final ProductDataResponse.RequestStatus status = response.getRequestStatus();
        logger.debug("onProductDataResponse: RequestStatus ("
                + status
                + ")");
        // SUCCESSFUL marks the listener ready even when some SKUs are unavailable; every other
        // status clears it.
        switch (status) {
            case SUCCESSFUL:
                logger.debug("onProductDataResponse: successful.  The item data map in this response includes the valid SKUs");
                final Set<String> unavailableSkus = response.getUnavailableSkus();
                logger.debug("onProductDataResponse: " + unavailableSkus.size() + " unavailable skus");
                ready = true;
                break;
            case FAILED:
            case NOT_SUPPORTED:
                logger.debug("onProductDataResponse: failed, should retry request");
                ready = false;
                break;
            default:
                ready = false;
                break;
        }
    }


    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        logger.info("AmazonPurchasingListener.onPurchaseResponse:{}", response);
        final String requestId = response.getRequestId().toString();
        final String userId = response.getUserData().getUserId();
        final PurchaseResponse.RequestStatus status = response.getRequestStatus();
        logger.debug("onPurchaseResponse: requestId ("
                + requestId
                + ") userId ("
                + userId
                + ") purchaseRequestStatus ("
                + status
                + ")");
        try {
            // Stays "Fail" for any status the switch does not name; only the listed failure
            // statuses replace it.
            String message = "Fail";
            switch (status) {
                case SUCCESSFUL:
                    final Receipt receipt = response.getReceipt();
                    // docallback is true here, so the buyer gets a result through
                    // AppUtils.onPayFinished; sendReceipt works on the executor, so the log line
                    // below can run before the server is called.
                    sendReceipt(response.getUserData().getUserId(), response.getRequestId().toString(), receipt, true);
                    logger.debug("onPurchaseResponse: receipt json:{}", receipt.toJSON().toString().replaceAll("\n", ""));
                    break;
                case FAILED:
                    message = "onPurchaseResponse: FAILED";
                    break;
                case INVALID_SKU:
                    message = "onPurchaseResponse: INVALID_SKU";
                    break;
                case ALREADY_PURCHASED:
                    message = "onPurchaseResponse: ALREADY_PURCHASED";
                    break;
                case NOT_SUPPORTED:
                    message = "onPurchaseResponse: NOT_SUPPORTED";
                    break;
            }
            // Any status other than SUCCESSFUL is shown to the user as a long toast carrying the
            // message text.
            if (status != PurchaseResponse.RequestStatus.SUCCESSFUL) {
                logger.debug(message);
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            } else {
                logger.info("Success");
            }
        } catch (Exception e) {
            // Exceptions while handling the response are logged and not rethrown into the SDK.
            logger.warn("onPurchaseResponse", e);
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
        logger.info("AmazonPurchasingListener.onPurchaseUpdatesResponse:{}", response);
        logger.info("onPurchaseUpdatesResponse: requestId ("
                + response.getRequestId()
                + ") purchaseUpdatesResponseStatus ("
                + response.getRequestStatus()
                + ") userId ("
                + response.getUserData().getUserId()
                + ")");
        final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                // Receipts from purchase updates are sent off the callback thread with docallback
                // false, so they reach the server without any result shown to the user.
                AppUtils.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        for (final Receipt receipt : response.getReceipts()) {
                            try {
                                // A one-second pause before each receipt spaces out the server
                                // calls; an interrupt is only logged and the loop goes on.
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                logger.warn("Exception", e);
                            }
                            sendReceipt(response.getUserData().getUserId(), response.getRequestId().toString(), receipt, false);
                        }
                        // The next page of updates is requested, and its response comes back
                        // through this same method.
                        if (response.hasMore()) {
                            PurchasingService.getPurchaseUpdates(false);
                        }
                    }
                });
                // Set as soon as the task is queued, before any receipt has been sent.
                ready = true;
                break;
            case FAILED:
            case NOT_SUPPORTED:
                logger.info("onProductDataResponse: failed, should retry request");
                ready = false;
                break;
            default:
                ready = false;
                break;
        }
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        logger.info("AmazonPurchasingListener.onUserDataResponse:{}", response);
        final UserDataResponse.RequestStatus status = response.getRequestStatus();
        logger.debug("onGetUserDataResponse: requestId ("
                + response.getRequestId()
                + ") userIdRequestStatus: "
                + status
                + ")");

        // User data is only logged, not stored.
        switch (status) {
            case SUCCESSFUL:
                logger.debug("onUserDataResponse: get user id (" + response.getUserData().getUserId()
                        + ", marketplace ("
                        + response.getUserData().getMarketplace()
                        + ") ");
                break;
            case FAILED:
            case NOT_SUPPORTED:
                logger.debug("onUserDataResponse failed, status code is {}", status);
                break;
        }
    }

    /**
     * When not ready, the user only sees a failure toast on the UI thread. Otherwise the order and
     * activity are kept for later callbacks, and the server order is started on the executor.
     */
    public final void startPurchase(final Activity activity, final OrderInfo payInfo) {
        if (!ready) {
            activity.runOnUiThread(new FailToastRunnable(activity));

        } else {
            this.payInfo = payInfo;
            this.activity = activity;
            AppUtils.getExecutor().execute(new PayOrderRunnable(this, payInfo, activity));
        }
    }

    /**
     * Runs on the executor. A receipt id already in sentReceiptIds is skipped, with a failed
     * callback if docallback is set. Otherwise a JSON body holds the user id, receipt id, sandbox
     * flag, unid and, when one is stored for requestId, the order txid. The body is sent to
     * finishAmazonOrder, and the server reply decides between success, a clear marker and failure.
     */
    private void sendReceipt(final String userId, final String requestId, final Receipt receipt, final boolean docallback) {
        AppUtils.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // A duplicate returns before any server call, so a receipt is never reported twice
                // after it has been accepted.
                if (sentReceiptIds.contains(receipt.getReceiptId())) {
                    logger.info("had send sendReceipt:{}", receipt.getReceiptId());
                    if (docallback) activity.runOnUiThread(new PayCallbackRunnable(AmazonPurchaseListener.this, false, "repeart", null, null));
                    return;
                }
                logger.debug("receipt:{} docallback:{}", receipt.toJSON(), docallback);
                JsonObject json = new JsonObject();
                json.addProperty("userid", userId);
                json.addProperty("receiptid", receipt.getReceiptId());
                json.addProperty("sandbox", PurchasingService.IS_SANDBOX_MODE);
                json.addProperty("unid", AppUtils.getUnid());
                // remove both reads and deletes the entry, so the txid goes out with the first
                // receipt for this request id only; update receipts use the updates request id,
                // for which BuyOrderRunnable stores nothing.
                String order_txid = orderIds.remove(requestId);
                if (order_txid != null)
                    json.addProperty("order_txid", order_txid);
                // call server, up to three attempts
                int client_retry = 3;
                JsonObject response_json = null;
                try {
                    // Starting at 3, the test passes for 3, 2 and 1, then fails at 0, so there are
                    // three calls at most; a non-null reply ends the loop early, and three null
                    // replies lead to the failure branch.
                    while (client_retry-- > 0) {
                        // the request body is encrypted before sending
                        response_json = AccountApi.finishAmazonOrder(Base64Codec.encode(CipherCodec.encrypt(json.toString().getBytes(), "CHANGEME")));
                        if (response_json != null) {
                            break;
                        }
                    }
                    logger.info("do call server:{} result:{}", json, response_json);
                    // A reply counts as success when it has no code or code 1000. Its data object
                    // must then be present, or the error reaches the catch below as a failed
                    // payment.
                    if (response_json != null && (!response_json.has("code") || response_json.get("code").getAsInt() == 1000)) {
                        OrderData data = OrderData.fromJson(response_json.get("data").getAsJsonObject());
                        String signedData;
                        if (response_json.has("signedData")) {
                            signedData = response_json.get("signedData").getAsString();
                        } else {
                            signedData = null;
                        }
                        // Only accepted receipts are recorded, so a receipt the server rejected is
                        // sent again the next time it is seen.
                        sentReceiptIds.add(receipt.getReceiptId());
                        AppUtils.saveValue("DREAMKSKY_AMAZON_PAY_LIST", new Gson().toJson(sentReceiptIds));
                        if (docallback) {
                            activity.runOnUiThread(new PayCallbackRunnable(AmazonPurchaseListener.this, true, data.productId, data.orderTxid, signedData));
                        }
                    } else {
                        // On failure the server can still set data.clearData to true, which
                        // records the receipt so it is not sent again; the caller is still told
                        // the payment failed.
                        if (response_json != null && response_json.has("data")) {
                            JsonObject data1 = response_json.getAsJsonObject("data");
                            if (data1.has("clearData") && data1.get("clearData").getAsBoolean()) {
                                sentReceiptIds.add(receipt.getReceiptId());
                                AppUtils.saveValue("DREAMKSKY_AMAZON_PAY_LIST", new Gson().toJson(sentReceiptIds));
                            }
                        }
                        if (docallback) activity.runOnUiThread(new PayCallbackRunnable(AmazonPurchaseListener.this, false, "callbackError", null, null));
                    }
                } catch (Exception e) {
                    // Any exception, such as a network or parsing error, gives a failed callback
                    // when docallback is set.
                    logger.warn("Exception", e);
                    if (docallback) activity.runOnUiThread(new PayCallbackRunnable(AmazonPurchaseListener.this, false, "Exception", null, null));
                }
            }
        });
    }

    /**
     * Only when the Amazon pay type is configured, this starts three asynchronous requests. Their
     * answers arrive in onUserDataResponse, onPurchaseUpdatesResponse and onProductDataResponse,
     * and the last two set the ready flag. Product data is requested for every key of
     * AppUtils.getProducts, and exceptions are logged.
     */
    protected static void syncAmazonState() {
        try {
            if (AppUtils.hasPayType(R.string.pay_type_amazon)) {
                // noinspection SpellCheckingInspection
                RequestId requestId = PurchasingService.getUserData();
                logger.info("onResume: call getUserData:{}", requestId);

                // noinspection SpellCheckingInspection
                requestId = PurchasingService.getPurchaseUpdates(false);
                logger.info("onResume: getPurchaseUpdates:{}", requestId);

                requestId = PurchasingService.getProductData(AppUtils.getProducts().keySet());
                logger.info("onResume getProductData:{}", requestId);

            }
        } catch (Exception e) {
            logger.warn("Exception", e);
        }
    }
}
