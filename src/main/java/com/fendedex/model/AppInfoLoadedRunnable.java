/*
 * Handles the result of loading server app info. It logs the info and closes the progress dialog,
 * then either reports failure to the download callback or opens DownloadActivity.
 */
package com.fendedex.model;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;

final class AppInfoLoadedRunnable implements Runnable {
	AppInfoLoadedRunnable(ServerAppInfo serverAppInfo, ProgressDialog dialog,  RecDownloadCallback callback, Activity activity) {
		super();
		this.serverAppInfo = serverAppInfo;
		this.dialog = dialog;
		this.callback = callback;
		this.activity = activity;
	}

	private final ServerAppInfo serverAppInfo;
	private final ProgressDialog dialog;
	private final RecDownloadCallback callback;
	private final Activity activity;
	@Override
	public  void run() {
		AppUtils.logger.info("serverAppinfo:{}",
				serverAppInfo);
		// The dialog is cancelled before the branch, so it closes on both the failure path and the
		// success path.
		dialog.cancel();
		if (serverAppInfo == null) {
			AppUtils.logger.info("download ret 1");
			// A null info counts as a failed load, so the callback gets false and no data.
			callback.receive(false, null);
		} else {
			Intent intent = new Intent(
					activity,
					DownloadActivity.class);
			activity.startActivity(
					intent);
		}
	}

}
