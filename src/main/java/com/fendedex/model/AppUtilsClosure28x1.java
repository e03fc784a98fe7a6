package com.fendedex.model;

import android.os.Bundle;
import android.widget.Toast;

import com.fendedex.sdk.r.R;

/**
 * Reports login failure and shows the message on the current activity, so that field must be set.
 */
final class AppUtilsClosure28x1 implements Runnable {
	AppUtilsClosure28x1() {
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
