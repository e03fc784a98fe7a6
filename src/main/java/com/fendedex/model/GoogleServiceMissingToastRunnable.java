/*
 * Shows a long toast on the given activity saying that the Google service is not implemented.
 */
package com.fendedex.model;

import android.app.Activity;
import android.widget.Toast;

final class GoogleServiceMissingToastRunnable implements Runnable {
	GoogleServiceMissingToastRunnable(Activity activity) {
		super();
		this.activity = activity;
	}

	private final Activity activity;

	@Override
	public final void run() {
		Toast.makeText(activity,
				"google service not implement",
				Toast.LENGTH_LONG).show();
	}

}
