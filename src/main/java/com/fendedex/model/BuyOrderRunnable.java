/*
 * Runs on the UI thread after the server has created an order. It reads the product id and order
 * txid from the reply's data object and starts the SDK purchase. The txid is then stored under the
 * returned request id in the listener's orderIds, so sendReceipt can send it with the receipt. Any
 * exception reports a failed payment through PayErrorRunnable.
 */
package com.fendedex.model;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.RequestId;
import com.google.gson.JsonObject;

final class BuyOrderRunnable implements Runnable {
    private PayOrderRunnable owner;
    private final JsonObject json;

    BuyOrderRunnable(PayOrderRunnable owner, JsonObject json) {
        this.owner = owner;
        this.json = json;
    }

    @Override
    public final void run() {
        try {
            try {
                OrderData orderData = OrderData.fromJson(json.get("data").getAsJsonObject());
                // noinspection SpellCheckingInspection
                RequestId requestId = PurchasingService.purchase(orderData.productId);
                owner.owner.orderIds.put(requestId.toString(), orderData.orderTxid);
                AmazonPurchaseListener.logger.info("onBuyOrangeClick: requestId ({})", requestId);
            } catch (Exception e) {
                owner.owner.activity.runOnUiThread(new PayErrorRunnable(owner.owner));
                AmazonPurchaseListener.logger.warn("Exception", e);
            }
        } catch (Throwable e) {
            AmazonPurchaseListener.logger.warn("Exception", e);
        }
    }
}
