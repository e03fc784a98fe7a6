/*
 * Handles the result of starting Nearby advertising for NearbyConnectStrategy. On success it opens
 * the waiting dialog on the strategy's activity, and that dialog stays until a request is accepted
 * or the user cancels. The already-advertising code is only logged, and any other failure ends the
 * connect attempt.
 */
package com.fendedex.model;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.nearby.connection.Connections;

final class StartAdvertisingCallback implements ResultCallback {
	private NearbyConnectStrategy manager;

	StartAdvertisingCallback(NearbyConnectStrategy manager) {
		this.manager = manager;
	}

	@Override
	public final void onResult(Result r) {
		// The cast holds because this callback is only attached to the result of startAdvertising.
		Connections.StartAdvertisingResult result = (Connections.StartAdvertisingResult) r;
		NearbyConnectStrategy.LOG.debug("startAdvertising:onResult:{}", result);
		Status status = result.getStatus();
		if (status.isSuccess()) {
			NearbyConnectStrategy.LOG.debug("startAdvertising:onResult: SUCCESS");
			manager.advertiseDialog = manager.new WaitingAdvertiseDialog(manager.activity);
			manager.advertiseDialog.show();
		} else {
			NearbyConnectStrategy.LOG.debug("startAdvertising:onResult: FAILURE ");
			int statusCode = status.getStatusCode();
			if (statusCode == 8001) {
				// STATUS_ALREADY_ADVERTISING
				NearbyConnectStrategy.LOG.debug("STATUS_ALREADY_ADVERTISING");
			} else {
				manager.notifyConnectResult(false);
			}
		}
	}
}
