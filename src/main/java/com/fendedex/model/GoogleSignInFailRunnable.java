package com.fendedex.model;

import android.os.Bundle;
import android.widget.Toast;

import com.fendedex.sdk.r.R;

/**
 * Reports a failed sign-in to the login callback and shows a network failure.
 */
final class GoogleSignInFailRunnable implements Runnable {
	GoogleSignInFailRunnable(GoogleSignInTask signInTask) {
		super();
		this.signInTask = signInTask;
	}

	private GoogleSignInTask signInTask;

	public final void run() {
		// Passes an empty bundle, not null, unlike LoginFailRunnable. Callers may read it without
		// a null check.
		AppUtils.loginCallback.callback(false, new Bundle());
		Toast.makeText(signInTask.adapter.activity, R.string.network_fail,
				Toast.LENGTH_LONG).show();
	}

}
