/*
 * Carries one payment result to AppUtils.onPayFinished with the listener's current activity.
 * sendReceipt posts it with the success flag, a product id or error text, the order txid and the
 * signed data.
 */
package com.fendedex.model;

final class PayCallbackRunnable implements Runnable {
    private AmazonPurchaseListener owner;
    private final boolean success;
    private final String message;
    private final String orderId;
    private final String signedData;

    PayCallbackRunnable(AmazonPurchaseListener owner, boolean success, String message, String orderId, String signedData) {
        this.owner = owner;
        this.success = success;
        this.message = message;
        this.orderId = orderId;
        this.signedData = signedData;
    }

    @Override
    public final void run() {
        AppUtils.onPayFinished(owner.activity, success, message, orderId, signedData);
    }
}
