/*
 * Reports a failed login with an empty bundle to the shared login callback. It then shows the
 * Facebook login failure toast on the given activity.
 */
package com.fendedex.model;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.fendedex.sdk.r.R;

final class FacebookLoginCancelRunnable implements Runnable {
	FacebookLoginCancelRunnable(Activity activity) {
		super();
		this.activity = activity;
	}

	private final Activity activity;

	@Override
	public final void run() {
		AppUtils.loginCallback.callback(false,
				new Bundle());
		Toast.makeText(
				activity,
				R.string.CODE_FB_LOGIN_FAIL,
				Toast.LENGTH_LONG).show();
	}

}
