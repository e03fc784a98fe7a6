/*
 * Runs on the executor and signs in to the account server with the Google account's id, display
 * name and email plus the device UID. It posts the reply to the adapter activity's UI thread for
 * GoogleSignInResultRunnable. If any exception occurs, it posts GoogleSignInFailRunnable instead.
 */
package com.fendedex.model;

import com.google.gson.JsonObject;

final class GoogleSignInTask implements Runnable {
	GoogleSignInTask(AppUtils.GoogleCallbackAdapter adapter, com.fendedex.model.GoogleCalls.GoogleAccount account){
		super();
		this.adapter = adapter;
		this.account = account;
	}

	/**
	 * Package-visible so that the result runnables can reach the activity through it for their
	 * toasts.
	 */
	final AppUtils.GoogleCallbackAdapter adapter;
	private final GoogleCalls.GoogleAccount account;

	@Override
	public final void run() {
		try {
			final JsonObject ret = AccountApi
					.googlePlusSignIn(
							account.getId(),
							account.getDisplayName(),
							account.getEmail(),
							AppUtils.getDeviceUid());
			adapter.activity
					.runOnUiThread(new GoogleSignInResultRunnable(this, ret));
		} catch (final Exception e) {
			AppUtils.logger.warn("Exception", e);
			adapter.activity
					.runOnUiThread(new GoogleSignInFailRunnable(this));
		}
	}

}
