/*
 * Turns the server's Facebook sign-in reply into a login callback result on the UI thread. A code
 * of 1000 counts as success: the unid and location from data are stored, and every data field
 * except pwd goes into the bundle sent with true. Any other reply ends with false and a toast. The
 * toast is a network failure for a null reply or a missing code, an unknown failure when codeValue
 * is absent, and otherwise the looked-up codeValue text followed by the code.
 */
package com.fendedex.model;

import android.os.Bundle;
import android.widget.Toast;

import com.fendedex.sdk.r.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

final class FacebookSignInResultRunnable implements Runnable {
	FacebookSignInResultRunnable(JsonObject ret) {
		super();
		this.ret = ret;
	}

	private final JsonObject ret;

	@Override
	public final void run() {
		Bundle bundle = new Bundle();
		// Records whether a branch has already reported a result, so that the catch block does not
		// report a second one.
		boolean called = false;
		try {
			if (ret == null) {
				called = true;
				AppUtils.loginCallback.callback(false, bundle);
				Toast.makeText(
						AppUtils.currentActivity,
						R.string.network_fail,
						Toast.LENGTH_LONG).show();
			} else if (!ret.has("code")) {
				called = true;
				AppUtils.loginCallback.callback(false, bundle);
				Toast.makeText(
						AppUtils.currentActivity,
						R.string.network_fail,
						Toast.LENGTH_LONG).show();
			} else if (ret.has("code") && ret.get("code").getAsInt() == 1000) {
				// Reached only when code reads as the int 1000; a non-numeric code throws in the
				// test and ends in the catch. A missing data or unid field, or a data value that
				// is not a plain string, also throws there.
				final JsonObject o = ret.get("data").getAsJsonObject();
				AppUtils.saveUnid(o
						.get("unid").getAsString());
				AppUtils.setContextLocation(o.has(
						"location") ? o.get(
								"location")
								.getAsString() : null);
				for (Map.Entry<String, JsonElement> entry : o
						.entrySet()) {
					if (!entry.getKey()
							.equalsIgnoreCase(
									"pwd")) {
						bundle.putString(
								entry.getKey(),
								entry.getValue().getAsString());
					}
				}
				called = true;
				AppUtils.loginCallback.callback(true,
						bundle);
			} else if (!ret.has("codeValue")) {
				called = true;
				AppUtils.loginCallback.callback(false,
						bundle);
				Toast.makeText(
						AppUtils.currentActivity,
						R.string.unknown_fail,
						Toast.LENGTH_LONG).show();
			} else {
				called = true;
				AppUtils.loginCallback.callback(false,
						bundle);
				// For example, codeValue E with code 1001 gives a toast made of findString of E
				// followed by (1001).
				Toast.makeText(
						AppUtils.currentActivity,
						AppUtils.findString(ret
								.get("codeValue")
								.getAsString())
								+ "("
								+ ret.get(
										"code")
										.getAsInt()
								+ ")",
						Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			// Only when no branch has called the callback yet.
			if (!called) {
				AppUtils.loginCallback.callback(false, bundle);
			}
			AppUtils.logger.warn("Exception", e);
			Toast.makeText(
					AppUtils.currentActivity,
					R.string.unknown_fail,
					Toast.LENGTH_LONG).show();
		}
	}

}
