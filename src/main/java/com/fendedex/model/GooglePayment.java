/*
 * Runs one Google Play in-app purchase through an IabHelper. The constructor starts billing setup
 * on the AppUtils executor using server app info. startPurchase asks the server for an order there
 * and, on code 1000, launches the purchase flow on the UI thread with the order txid as payload.
 * The host activity must forward results to handleActivityResult, which passes request 10001 to
 * the helper. The helper then calls purchaseFinishedListener, which either reports failure through
 * AppUtils.onPayFinished or saves and verifies the receipt. paymentRequest and activity are shared
 * across these steps.
 */
package com.fendedex.model;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class GooglePayment {
    static final Logger logger = LoggerFactory.getLogger(GooglePayment.class);
	IabHelper helper;
	OrderInfo paymentRequest;
	Activity activity;
	/**
	 * Holds the txid of the latest order sent to the purchase flow.
	 */
	String orderId = null;

	public GooglePayment(final Activity activity) {
		this.activity = activity;
        helper = new IabHelper(activity);
		helper.enableDebugLogging(AppUtils.isDebugable());
        // Setup runs off the UI thread because loadServerAppInfo is a blocking load.
        AppUtils.getExecutor().execute(new Runnable(){
            @Override
            public void run() {
                ServerAppInfo appInfo = AppUtils.loadServerAppInfo();
                helper.startSetup(new IabHelper.ComboneSetupListener(GooglePayment.this, appInfo));
            }
        });
	}

	IabHelper.ComboneInventoryListener purchaseCheckListener = new IabHelper.ComboneInventoryListener(this);
	IabHelper.ComboneServiceConnectionListener inventoryListener = new IabHelper.ComboneServiceConnectionListener(this);
	IabHelper.PurchaseFinishedListener purchaseFinishedListener = new IabHelper.PurchaseFinishedListener() {
		@Override
		public void onPurchaseFinished(PayError result, Purchase purchase) {
			logger.warn("google Purchase finished: " + result + ", purchase: " + purchase);
			if (helper == null)
				return;

			// Failure is reported on the UI thread with success false and a null final argument.
			if (result.isFailure()) {
				logger.warn("google Error purchasing: " + result);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AppUtils.onPayFinished(activity, false, paymentRequest.getProductId(),
								paymentRequest.getPayload(), null);
					}
				});
				return;
			} else {
				logger.info("data:{} sign:{}", purchase.originalJson, purchase.signature);
				// The signed receipt is saved locally before server verification, so it survives a
				// failure in verifyGooglePurchase.
				AppUtils.saveGooglePayResult(purchase.originalJson, purchase.signature);
				
				logger.info("dogoogle onIabPurchaseFinished 2");
				AppUtils.verifyGooglePurchase(paymentRequest.getProductId(), purchase.originalJson, purchase.signature);
				logger.debug("Purchase successful.");
			}

		}
	};

	protected final void handleActivityResult(int requestCode, int responseCode, Intent data) {
		logger.warn("google onActivityResult");

		logger.warn("google onActivityResult(" + requestCode + "," + responseCode + "," + data);
		// Only request 10001 is handed to the helper; every other code is just logged.
		if (requestCode == 10001) {
			if (helper != null) {
				if (helper.handleActivityResult(requestCode, responseCode, data)) {
					logger.warn("google onActivityResult handled by IABUtil.");
				} else {
					logger.warn("google fail onActivityResult");
				}
			}
		} else {
			logger.warn("google code fail");
		}
	}

	public final void startPurchase(final Activity activity, final OrderInfo orderInfo) {
		this.paymentRequest = orderInfo;
		this.activity = activity;
		AppUtils.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				final JsonObject payorder = AccountApi.startOrder(AppUtils.getUnid(),
						orderInfo.getProductId(), 1, orderInfo.getPayload());
				logger.info("payorder:{}", payorder);
				// Anything other than an object whose code is 1000 stops here and is only logged,
				// so onPayFinished is not called on this path.
				if(payorder==null||!payorder.has("code") || payorder.get("code").getAsInt()!=1000){
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							logger.warn("pay error xxxxx");
						}
					});
					return;
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							try {
								OrderData orderData = OrderData.fromJson(payorder.get("data").getAsJsonObject());
								// Saves the order's txData under a key built from the txid, one
								// entry per order.
								AppUtils.saveValue("GP_ORDER_LOG_"+orderData.orderTxid, orderData.txData);
								logger.info("orderData:{}", orderData);
								orderId = orderData.orderTxid;
								// The txid is passed as the developer payload, which links the
								// store purchase to the server order.
								helper.launchPurchaseFlow(GooglePayment.this.activity,GooglePayment.this.paymentRequest.getProductId(),"inapp",purchaseFinishedListener,orderData.orderTxid);
							} catch (Exception e) {
								GooglePayment.this.activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										AppUtils.onPayFinished(GooglePayment.this.activity, false, paymentRequest.getProductId(),	paymentRequest.getPayload(), null);
									}
								});
								logger.warn("Exception", e);
							}
						} catch (Throwable e) {
							logger.warn("Exception", e);
						}
					}
				});
			}
		});
	}

	public final void dispose() {
		// Releases the billing service binding held by the helper.
		IabHelper iabHelper = helper;
		iabHelper.logDebug("Disposing.");
		// Marks the helper disposed and clears its context, connection, service and listener, so
		// it cannot be used after this.
		iabHelper.setupDone = false;
		if (iabHelper.serviceConnection != null) {
			iabHelper.logDebug("Unbinding from service.");
			if (iabHelper.context != null) {
				iabHelper.context.unbindService(iabHelper.serviceConnection);
			}
		}
		iabHelper.disposed = true;
		iabHelper.context = null;
		iabHelper.serviceConnection = null;
		iabHelper.billingService = null;
		iabHelper.purchaseListener = null;
	}
}
