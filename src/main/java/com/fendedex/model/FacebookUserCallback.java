/*
 * Receives the Graph API user object. A null object posts a failure to the UI thread; any other
 * object is passed to the shared executor as a FacebookSignInTask.
 */
package com.fendedex.model;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import org.json.JSONObject;

final class FacebookUserCallback implements GraphRequest.GraphJSONObjectCallback {
	FacebookUserCallback() {
		super();
	}

	public final void onCompleted(
			JSONObject object,
			GraphResponse response) {
		AppUtils.logger.info("facebook user:{}",
				object);
		if (object == null) {
			AppUtils.currentActivity.runOnUiThread(new FacebookUserMissingRunnable());
		} else {
			AppUtils.getExecutor().execute(
					new FacebookSignInTask(object));
		}
	}

}
