/*
 * Reports a failed payment for the listener's stored order, passing its product id and payload to
 * AppUtils.onPayFinished.
 */
package com.fendedex.model;

final class PayErrorRunnable implements Runnable {
    private AmazonPurchaseListener owner;

    PayErrorRunnable(AmazonPurchaseListener owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        AppUtils.onPayFinished(owner.activity, false, owner.payInfo.getProductId(),
                owner.payInfo.getPayload(), null);
    }
}
