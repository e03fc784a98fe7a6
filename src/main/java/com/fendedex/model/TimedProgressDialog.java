/*
 * Progress dialog whose cancel, dismiss, isShowing and show methods log exceptions instead of
 * throwing them. Each show also schedules a cancel that fires after 60 seconds.
 */
package com.fendedex.model;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class TimedProgressDialog extends ProgressDialog {

	private final static Logger logger = LoggerFactory.getLogger(TimedProgressDialog.class);
	/**
	 * Start time of the latest show call; a pending timer acts only if this still equals the time
	 * that timer captured.
	 */
	private long showStartTime = 0l;

	public TimedProgressDialog(Context context) {
		super(context);
	}

	@Override
	public void cancel() {
		try {

			super.cancel();
		} catch (Exception e) {
			logger.warn("Exception", e);
		}
	}
	

	@Override
	public void dismiss() {
		try {
			super.dismiss();
		} catch (Exception e) {
			logger.warn("Exception", e);
		}
	}

	@Override
	public boolean isShowing() {
		// Stays false when the check throws, so a failure reads as not showing.
		boolean ret = false;
		try {
			ret = super.isShowing();
		} catch (Exception e) {
			logger.warn("Exception", e);
		}
		return ret;
	}

	@Override
	public void show() {
		try {
			// new Handler() binds to the calling thread's looper and throws when there is none;
			// the catch then leaves the dialog unshown.
			showStartTime = System.currentTimeMillis();
			final long startTime = showStartTime;
			final TimedProgressDialog dialog = this;
			// cancel automatically after 60 seconds unless the dialog was shown again meanwhile
			new Handler().postDelayed(new Runnable() {
				public final void run() {
					// For example, a show at 0 s and another at 30 s: the first timer fires at 60
					// s, sees a changed start time and does nothing, and the second cancels at 90
					// s if the dialog is still showing.
					if (dialog.showStartTime == startTime && dialog.isShowing()) {
						dialog.cancel();
					}
				}
			}, 60000);
			super.show();
		} catch (Exception e) {
			logger.warn("Exception", e);
		}
	}

}
