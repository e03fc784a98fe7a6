/*
 * Runs on the executor to create a server order for the product and payload through
 * AccountApi.startOrder. A null reply, a missing code or a code other than 1000 shows a failure
 * toast. Otherwise the reply goes to BuyOrderRunnable on the UI thread, which starts the purchase.
 */
package com.fendedex.model;

import android.app.Activity;

import com.google.gson.JsonObject;

final class PayOrderRunnable implements Runnable {
    private final Activity activity;
    final AmazonPurchaseListener owner;
    private final OrderInfo payInfo;

    PayOrderRunnable(AmazonPurchaseListener owner, OrderInfo payInfo, Activity activity) {
        this.owner = owner;
        this.payInfo = payInfo;
        this.activity = activity;
    }

    @Override
    public final void run() {
        JsonObject json = AccountApi.startOrder(AppUtils.getUnid(), payInfo.getProductId(), 8, payInfo.getPayload());
        AmazonPurchaseListener.logger.info("payorder:{}", json);
        if (json == null || !json.has("code") || json.get("code").getAsInt() != 1000) {
            activity.runOnUiThread(new PayFailToastRunnable(activity));
        } else {
            activity.runOnUiThread(new BuyOrderRunnable(this, json));
        }
    }
}
