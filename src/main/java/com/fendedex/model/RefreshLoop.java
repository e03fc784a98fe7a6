/*
 * Background loop for NearbyDeviceDialog: posts a RefreshTask to the activity's UI thread, sleeps
 * one second and repeats while refreshing is set, always running at least once.
 */
package com.fendedex.model;

final class RefreshLoop implements Runnable {

		final NearbyDeviceDialog dialog;
		
		RefreshLoop(NearbyDeviceDialog dialog) {
	        this.dialog = dialog;
        }

		@Override
		public final void run() {
			do {
				dialog.getOwnerActivity().runOnUiThread(new RefreshTask(this));
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					NearbyDeviceDialog.LOG.warn("Exception", e);
				}
			} while (dialog.refreshing);
		}
	}
