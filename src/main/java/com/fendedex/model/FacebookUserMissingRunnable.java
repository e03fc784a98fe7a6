/*
 * Reports a failed login with an empty bundle to the shared login callback, then shows the
 * Facebook failure toast on the current activity.
 */
package com.fendedex.model;

import android.os.Bundle;
import android.widget.Toast;

import com.fendedex.sdk.r.R;

final class FacebookUserMissingRunnable implements Runnable {
	FacebookUserMissingRunnable() {
		super();
	}

	@Override
	public final void run() {
		AppUtils.loginCallback.callback(
				false,
				new Bundle());
		Toast.makeText(
				AppUtils.currentActivity,
				R.string.CODE_FB_LOGIN_FAIL,
				Toast.LENGTH_LONG).show();
	}

}
