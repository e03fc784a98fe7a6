/*
 * Shows a long toast on the stored activity with the given advertising ID appended to a fixed
 * label.
 */
package com.fendedex.model;

import android.app.Activity;
import android.widget.Toast;

final class AdvertisingIdToastRunnable implements Runnable {
	AdvertisingIdToastRunnable(Activity activity,  String id) {
		super();
		this.activity = activity;
		this.id = id;
	}

	private final Activity activity;
	private final String id;

	@Override
	public  void run() {
		Toast.makeText(
				activity,
				"AdvertisingId:"
						+ id,
				Toast.LENGTH_LONG)
				.show();
	}

}
