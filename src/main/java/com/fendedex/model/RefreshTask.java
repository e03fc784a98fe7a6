/*
 * UI-thread step of the refresh loop; any exception from refreshView clears the refreshing flag,
 * so the loop stops after its current sleep.
 */
package com.fendedex.model;

final class RefreshTask implements Runnable {

		private RefreshLoop loop;

		RefreshTask(RefreshLoop loop) {
	        this.loop = loop;
        }

		@Override
		public final void run() {
			try {
				loop.dialog.refreshView();
			} catch (Exception e) {
				loop.dialog.refreshing = false;
				NearbyDeviceDialog.LOG.warn("Exception", e);
			}
		}
	}
