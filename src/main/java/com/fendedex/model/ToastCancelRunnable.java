/*
 * Shows the message as a long toast on the given activity, then cancels the progress dialog.
 */
package com.fendedex.model;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

final class ToastCancelRunnable implements Runnable {
	ToastCancelRunnable(Activity activity, String message, ProgressDialog dialog) {
		super();
		this.activity = activity;
		this.message = message;
		this.dialog = dialog;
	}

	private final Activity activity;
	private final String message;
	private final ProgressDialog dialog;

	@Override
	public final void run() {
		Toast.makeText(activity, message,
				Toast.LENGTH_LONG).show();
		dialog.cancel();
	}

}
