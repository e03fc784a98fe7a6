/*
 * Turns the server's Google sign-in reply into a login callback result, with toasts shown on the
 * sign-in task's activity. A code of 1000 stores the unid and location and sends true with every
 * data field except pwd. A null reply or a missing code shows a network failure. A missing
 * codeValue shows an unknown failure. Otherwise the toast shows the looked-up codeValue text with
 * the code, and every one of these failure paths sends false.
 */
package com.fendedex.model;

import android.os.Bundle;
import android.widget.Toast;

import com.fendedex.sdk.r.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

final class GoogleSignInResultRunnable implements Runnable {
	GoogleSignInResultRunnable( GoogleSignInTask signInTask, JsonObject ret) {
		super();
		this.signInTask = signInTask;
		this.ret = ret;
	}

	private GoogleSignInTask signInTask;
	private final JsonObject ret;

	public final void run() {
		final Bundle bundle = new Bundle();
		// Lets the catch block know whether the callback already ran, so that it never reports
		// twice.
		boolean called = false;
		try {
			if (ret == null) {
				called = true;
				AppUtils.loginCallback.callback(false, bundle);
				Toast.makeText(signInTask.adapter.activity, R.string.network_fail,
						Toast.LENGTH_LONG).show();
			} else if (!ret.has("code")) {
				called = true;
				AppUtils.loginCallback.callback(false, bundle);
				Toast.makeText(signInTask.adapter.activity, R.string.network_fail,
						Toast.LENGTH_LONG).show();

			} else if (ret.has("code") && ret.get("code").getAsInt() == 1000) {
				// Only a code that reads as the int 1000 gets here; a non-numeric code throws in
				// the test. A missing data or unid field also throws and ends in the catch.
				final JsonObject o = ret.get("data").getAsJsonObject();
				AppUtils.saveUnid(o.get("unid").getAsString());
				AppUtils.setContextLocation(o.has("location") ? o.get("location")
						.getAsString() : null);
				for (final Map.Entry<String, JsonElement> entry : o.entrySet()) {
					if (entry.getKey().equalsIgnoreCase("pwd")) {
						continue;
					}
					bundle.putString(entry.getKey(), entry.getValue()
							.getAsString());
				}
				called = true;
				AppUtils.loginCallback.callback(true, bundle);
				return;
			} else if (!ret.has("codeValue")) {
				called = true;
				AppUtils.loginCallback.callback(false, bundle);
				Toast.makeText(signInTask.adapter.activity,
						R.string.unknown_fail, Toast.LENGTH_LONG).show();
			} else {
				called = true;
				AppUtils.loginCallback.callback(false, bundle);
				// For example, codeValue E with code 1001 shows findString of E followed by
				// (1001).
				Toast.makeText(signInTask.adapter.activity, AppUtils.findString(ret.get(
						"codeValue").getAsString())
						+ "(" + ret.get("code").getAsInt() + ")", Toast.LENGTH_LONG)
						.show();
			}
		} catch (Exception e) {
			// Only when no branch has called the callback yet.
			if (!called) {
				AppUtils.loginCallback.callback(false, bundle);
			}
			AppUtils.logger.warn("Exception", e);
			Toast.makeText(signInTask.adapter.activity, R.string.unknown_fail, Toast.LENGTH_LONG)
					.show();
		}
	}
}
