/*
 * Shows a long toast on the given activity saying that the advertising ID could not be loaded.
 */
package com.fendedex.model;

import android.app.Activity;
import android.widget.Toast;

final class AdvertisingIdFailToastRunnable implements Runnable {
	AdvertisingIdFailToastRunnable(Activity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void run() {
		Toast.makeText(
				activity,
				"can not load AdvertisingId !",
				Toast.LENGTH_LONG).show();
	}

	private final Activity activity;

}
