/*
 * Finishes a reload on the UI thread side. It logs the object only on success, closes the progress
 * dialog, then passes the message to the callback with 1000 for success or 0 for failure.
 */
package com.fendedex.model;

import android.app.ProgressDialog;

import com.google.gson.JsonObject;

final class ReloadResultRunnable implements Runnable {
	ReloadResultRunnable(boolean result, JsonObject object, ProgressDialog dialog,  ResultCallback callback,  String message) {
		super();
		this.result = result;
		this.object = object;
		this.dialog = dialog;
		this.callback = callback;
		this.message = message;
	}

	private final boolean result;
	private final JsonObject object;
	private final ProgressDialog dialog;
	private final ResultCallback callback;
	private final String message;

	@Override
	public final void run() {
		if (result) {
			AppUtils.logger.info(
					"reload:{}",
					object);
		}
		dialog.cancel();
		callback.callback(
				message,
				result ? 1000 : 0);
	}
	

}
