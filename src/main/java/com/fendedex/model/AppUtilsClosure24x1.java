package com.fendedex.model;

/**
 * Reports a failed login with a null bundle.
 */
final class AppUtilsClosure24x1 implements Runnable {
	AppUtilsClosure24x1() {
		super();
	}

	@Override
	public final void run() {
		AppUtils.loginCallback.callback(false, null);
	}
}
