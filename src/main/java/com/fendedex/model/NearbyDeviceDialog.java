/*
 * Full-screen list of the endpoints that Nearby discovery found, with one button per endpoint;
 * tapping a button starts a connection to that endpoint. A RefreshLoop on the shared executor
 * posts a RefreshTask to the UI thread about once a second, and each run rebuilds the buttons from
 * a copy of the strategy's endpoint map. The refreshing flag links the two: the constructor sets
 * it, and onStop or a failed refresh clears it so the loop ends. Stopping the dialog also stops
 * discovery, and the back icon cancels the whole connect attempt.
 */
package com.fendedex.model;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendedex.sdk.r.R;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class NearbyDeviceDialog extends FullScreenDialog implements View.OnClickListener {

	// Logger
	static final Logger LOG = LoggerFactory
	        .getLogger(NearbyDeviceDialog.class);

	private NearbyConnectStrategy manager;

	private View.OnClickListener itemClickListener;

	boolean refreshing = false;
	
	public NearbyDeviceDialog(Activity activity, NearbyConnectStrategy manager) {
		super(activity);
		final NearbyDeviceDialog self = this;
		this.itemClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tag holds {endpointId, endpointName} as set in refreshView; the name goes in as
				// the device id.
				String[] s = (String[]) v.getTag();
				self.manager.connectTo(s[0], s[1]);
			}
		};
		this.manager = manager;
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		LOG.info("displaymetrics width:{} heigth:{}", dm.widthPixels,
		        dm.heightPixels);
		// The grid is 3 by 2 in landscape and 2 by 3 in portrait, with square cells sized from 90%
		// of the tighter axis. A 1080 by 1920 portrait screen gives 1080*90/2/100 = 486 by width
		// and 1920*90/3/100 = 576 by height, so cells are 486 and the dialog is 972 by 1458.
		int numCol = AppUtils.isLandscape() ? 3 : 2;
		int numRow = numCol == 3 ? 2 : 3;
		int cellByWidth = dm.widthPixels * 90 / numCol / 100;
		int cellByHeight = dm.heightPixels * 90 / numRow / 100;
		if (cellByWidth < cellByHeight) {
			layoutParams.width = numCol * cellByWidth;
			layoutParams.height = numRow * cellByWidth;
		} else {
			layoutParams.width = numCol * cellByHeight;
			layoutParams.height = numRow * cellByHeight;
		}
		setContentView(LayoutInflater.from(activity).inflate(R.layout.fendedex_bluetooth, null),layoutParams);
		TextView titleView = (TextView) findViewById(R.id.fendedex_title_text);
		titleView.setText(activity.getResources().getString(
		        R.string.nearby_connection));
		FlowLayout parent = (FlowLayout) findViewById(R.id.flowLayout);
		if (AppUtils.isLandscape()) {
			parent.setCellsize(2);
		} else {
			parent.setCellsize(1);
		}
		findViewById(R.id.back_icon).setOnClickListener(this);
		// Set before the loop starts; the loop runs its first pass before it checks the flag.
		refreshing = true;
		startRefreshLoop();
	}

	private synchronized void startRefreshLoop() {
		AppUtils.getExecutor().execute(new RefreshLoop(this));
	}

	/**
	 * Runs on the UI thread through RefreshTask; each button's tag holds the endpoint id and name,
	 * which the item listener reads back.
	 */
	final synchronized void refreshView() {
		LOG.info("nearby update refreshView()");
		FlowLayout parent = (FlowLayout) findViewById(R.id.flowLayout);
		parent.removeAllViews();
		Map<String, String> endpoints = manager.getEndpoints();
		LOG.info("bluetooth update refreshView() :{}", endpoints);
		for (Map.Entry<String, String> entry : endpoints.entrySet()) {
			LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(getOwnerActivity())
			        .inflate(R.layout.fendedex_bluetooth_btn, null);
			Button btn = (Button) linearLayout.getChildAt(0);
			btn.setText(entry.getValue());
			btn.setTag(new String[] { entry.getKey(), entry.getValue() });
			btn.setOnClickListener(itemClickListener);
			parent.addView(linearLayout);
		}
	}

	@Override
	protected void onStop() {
		// Clearing the flag ends the loop after its current sleep; discovery stops whether the
		// list closed after a connect or by cancel.
		refreshing = false;
		manager.stopDiscovery();
		super.onStop();
		LOG.debug("nearbySearch onStop");
	}

	@Override
	public void cancel() {
		try {
			// Any exception from closing is only logged, so callers such as the back handler still
			// go on to report.
			super.cancel();
		} catch (Exception e) {
			LOG.warn("Exception", e);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Back closes the list and then reports failure, which resets the strategy's state.
		if (R.id.back_icon == v.getId()) {
			cancel();
			manager.notifyConnectResult(false);
		}
	}
}
