package com.fendedex.model;

import android.widget.Toast;

import com.fendedex.sdk.r.R;

/**
 * Shows a network failure only; the login callback is not called here.
 */
final class AppUtilsBClosure3x2 implements Runnable {
	AppUtilsBClosure3x2(AppUtilsBClosure3 outer) {
		super();
		this.outer = outer;
	}

	private AppUtilsBClosure3 outer;

	public final void run() {
		Toast.makeText(outer.adapter.activity, R.string.network_fail,
				Toast.LENGTH_LONG).show();
	}

}
