/*
 * Runs on the executor and signs in to the account server with the Facebook user's id, its name
 * and the current access token. It then posts the reply to the UI thread for
 * FacebookSignInResultRunnable. Any exception posts FacebookSignInFailRunnable instead, for
 * example a missing id or name field or a null current access token.
 */
package com.fendedex.model;

import com.facebook.AccessToken;
import com.google.gson.JsonObject;

import org.json.JSONObject;

final class FacebookSignInTask implements Runnable {
	FacebookSignInTask(JSONObject facebookUser) {
		super();
		this.facebookUser = facebookUser;
	}

	private final JSONObject facebookUser;

	public final void run() {
		try {
			if (AppUtils.logger.isDebugEnabled()) {
				AppUtils.logger.debug("$Runnable.run() - start");
			}
			JsonObject ret = AccountApi
					.facebookSignIn(
							facebookUser.getString("id"),
							facebookUser.getString("name"),
							AccessToken.getCurrentAccessToken()
									.getToken());
			AppUtils.currentActivity.runOnUiThread(new FacebookSignInResultRunnable(ret));
			if (AppUtils.logger.isDebugEnabled()) {
				AppUtils.logger.debug("$Runnable.run() - end");
			}
		} catch (Exception e) {
			AppUtils.logger.warn("Exception",e);
			AppUtils.currentActivity.runOnUiThread(new FacebookSignInFailRunnable());
		}
	}

}
