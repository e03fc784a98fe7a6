/*
 * Passes the Facebook share result to the stored ShareContentRef and writes logs along the way.
 * When the ref or its callback is null, only the first log line is written.
 */
package com.fendedex.model;

import android.util.Log;

final class ShareStatusCallback implements FacebookCalls.ShareCallback {
	ShareStatusCallback(ShareContentRef ref) {
		super();
		this.ref = ref;
	}

	private final ShareContentRef ref;
	@Override
	public  void status(boolean success) {
		AppUtils.logger.info("share status callback");
		if (ref != null && ref.getCallback() != null) {
			AppUtils.logger.info("share start to callback app");
			ref.callback(success);
			Log.w("ShareActivity", "share start to callback app");
		}
	}
}
