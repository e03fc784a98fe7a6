/*
 * Passes the Facebook app-invite result to the stored AppInviteRef and writes logs along the way.
 * When the ref or its callback is null, only the first log line is written.
 */
package com.fendedex.model;

import android.util.Log;

final class InviteStatusCallback implements FacebookCalls.AppInviteCallback {
	InviteStatusCallback(AppInviteRef ref) {
		super();
		this.ref = ref;
	}

	private final AppInviteRef ref;
	@Override
	public  void status(boolean success) {
		AppUtils.logger.info("invate status callback");
		if (ref != null && ref.getCallback() != null) {
			AppUtils.logger.info("invate start to callback app");
			ref.callback(success);
			Log.w("ShareActivity", "invate start to callback app");
		}
	}

}
