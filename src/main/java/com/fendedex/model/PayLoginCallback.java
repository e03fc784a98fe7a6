/*
 * Continues a purchase after login. On success it starts payment for the stored product and
 * payload. On failure it reports a failed charge to refChargeCallback when one is set.
 */
package com.fendedex.model;

import android.app.Activity;
import android.os.Bundle;

final class PayLoginCallback implements LoginCallback {
	PayLoginCallback(Activity activity, String productId, String payload) {
		super();
		this.activity = activity;
		this.productId = productId;
		this.payload = payload;
	}

	private final Activity activity;
	private final String productId;
	private final String payload;

	@Override
	public final void callback(boolean result, Bundle args) {
		if (result) {
			AppUtils.startPay(activity, productId,
					payload);
		} else {
			if(AppUtils.refChargeCallback!=null) {
				AppUtils.refChargeCallback.onResult(false, productId, payload, null);
			}
		}
	}

}
