/*
 * Reports a failed login to the shared login callback with a null bundle.
 */
package com.fendedex.model;

final class LoginFailRunnable implements Runnable {
	LoginFailRunnable() {
		super();
	}

	@Override
	public final void run() {
		AppUtils.loginCallback.callback(false, null);
	}
}
