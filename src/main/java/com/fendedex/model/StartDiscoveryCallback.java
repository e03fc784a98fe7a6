/*
 * Handles the result of starting Nearby discovery. On success it creates the device list dialog
 * and stores it on the strategy, so connectTo can close it after a connect. The
 * already-discovering code is only logged, which leaves any open list in place, and other failures
 * end the attempt.
 */
package com.fendedex.model;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

final class StartDiscoveryCallback implements ResultCallback {
	private NearbyConnectStrategy manager;

	StartDiscoveryCallback(NearbyConnectStrategy manager) {
		this.manager = manager;
	}

	@Override
	public final void onResult(Result result) {
        // The discovery result is a plain Status, so it is cast directly.
        Status status = (Status) result;
        if (status.isSuccess()) {
        	NearbyConnectStrategy.LOG.info("startDiscovery:onResult: SUCCESS");
			manager.discoveryDialog = new NearbyDeviceDialog(manager.activity, manager);
			manager.discoveryDialog.show();
        } else {
        	NearbyConnectStrategy.LOG.info("startDiscovery:onResult: FAILURE");
            int statusCode = status.getStatusCode();
            if (statusCode == 8002) {
                // STATUS_ALREADY_DISCOVERING
            	NearbyConnectStrategy.LOG.info("STATUS_ALREADY_DISCOVERING");
            } else {
            	manager.notifyConnectResult(false);
            }
        }
	}
}
