/*
 * Passes the Facebook page-like result, together with the stored page id, to the app's
 * LikePageCallback. A null callback means only the first log line is written and nothing is
 * reported.
 */
package com.fendedex.model;

import android.util.Log;

final class LikeStatusCallback implements FacebookCalls.LikeCallback {
	LikeStatusCallback(LikePageCallback callback, String pageId) {
		super();
		this.callback = callback;
		this.pageId = pageId;
	}

	private final LikePageCallback callback;
	private final String pageId;

	@Override
	public  void status(boolean success) {
		AppUtils.logger.info("likePage status callback");
		if (callback != null) {
			AppUtils.logger.info("likePage start to callback app");
			callback.callback(success, pageId);
			Log.w("ShareActivity", "likePage start to callback app");
		}
	}

}
