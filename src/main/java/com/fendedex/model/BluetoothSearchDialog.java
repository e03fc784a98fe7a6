/*
 * Full-screen dialog that lists discovered Bluetooth devices as buttons and connects to the one
 * tapped. The constructor sizes the window as a grid of square cells, then starts a background
 * loop that posts refreshDeviceList to the UI thread once a second, rebuilding the buttons from
 * BluetoothDeviceReceiver's map until onStop or a failed refresh clears running. A tap connects an
 * RFCOMM socket off the UI thread behind a progress dialog and hands it to
 * strategy.onSocketConnected; the dialog closes on success and shows a toast on failure.
 */
package com.fendedex.model;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.fendedex.sdk.r.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BluetoothSearchDialog extends FullScreenDialog implements View.OnClickListener {

    BluetoothConnectStrategy strategy;
    static final Logger log = LoggerFactory.getLogger(BluetoothSearchDialog.class);

    public BluetoothSearchDialog(Activity owner, final BluetoothConnectStrategy strategy) {
        super(owner);
        this.strategy = strategy;
        WindowManager.LayoutParams params = getWindow().getAttributes();
        DisplayMetrics dm = new DisplayMetrics();
        owner.getWindowManager().getDefaultDisplay().getMetrics(dm);
        log.info("displaymetrics width:{} heigth:{}", dm.widthPixels, dm.heightPixels);
        // A 2 by 3 grid in portrait, 3 by 2 in landscape.
        int cols = 2;
        int rows = 3;
        if (AppUtils.isLandscape()) {
            cols = 3;
            rows = 2;
        }
        // Each cell is 90% of a screen side divided by the cells along it, and the smaller size
        // wins so the grid fits both ways: on 1080x1920 portrait, 486 beats 576, giving a 972x1458
        // window.
        int cellByWidth = dm.widthPixels * 90 / cols / 100;
        int cellByHeight = dm.heightPixels * 90 / rows / 100;
        if (cellByWidth < cellByHeight) {
            params.width = cellByWidth * cols;
            params.height = cellByWidth * rows;
        } else {
            params.width = cellByHeight * cols;
            params.height = cellByHeight * rows;
        }
        setContentView(LayoutInflater.from(owner).inflate(R.layout.fendedex_bluetooth, null), params);
        FlowLayout fl = (FlowLayout) findViewById(R.id.flowLayout);
        if (AppUtils.isLandscape()) {
            fl.setCellsize(2);
        } else {
            fl.setCellsize(1);
        }
        findViewById(R.id.back_icon).setOnClickListener(this);

        // Set before the loop starts; the do-while gives at least one refresh.
        running = true;
        AppUtils.getExecutor().execute(new Runnable() {
            @Override
            public final void run() {
                do {
                    // Views may only be touched on the UI thread; an exception during a refresh
                    // clears running and ends the polling loop.
                    getOwnerActivity().runOnUiThread(new Runnable() {

                        @Override
                        public final void run() {
                            try {
                                refreshDeviceList();
                            } catch (Exception e) {
                                running = false;
                                log.warn("Exception", e);
                            }
                        }
                    });

                    try {
                        // An interrupted sleep is only logged and polling goes on.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        log.warn("Exception", e);
                    }
                } while (running);
            }
        });
    }

    /**
     * Written on the UI thread and read by the polling thread on the executor.
     */
    boolean running = false;

    /**
     * Rebuilds the whole list each time: all buttons are removed, then one is inflated per device
     * in the receiver's map, using the address when the name is blank.
     */
    final synchronized void refreshDeviceList() {
        log.info("bluetooth update refreshView()");
        FlowLayout flowlayout = (FlowLayout) findViewById(R.id.flowLayout);
        flowlayout.removeAllViews();

        BluetoothDeviceReceiver deviceReceiver = BluetoothDeviceReceiver.getInstance(getContext());
        if (deviceReceiver == null) {
            return;
        }
        log.info("bluetooth update refreshView() :{}", deviceReceiver.devices);
        // The map's values are copied into a list before the loop, so the loop does not walk the
        // live map while the receiver may be adding to it.
        List<BluetoothDevice> cur = new ArrayList<BluetoothDevice>(deviceReceiver.devices.values());
        for (BluetoothDevice device : cur) {
            LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(getOwnerActivity()).inflate(
                    R.layout.fendedex_bluetooth_btn, null);
            Button button = (Button) linearLayout.getChildAt(0);
            String name = device.getName();
            if (!AdNetworkConfig.isNotBlank(name)) {
                name = device.getAddress();
            }
            button.setText(name);
            // The device is stored as the tag so the single shared click listener knows which one
            // was tapped.
            button.setTag(device);
            button.setOnClickListener(deviceClickListener);
            flowlayout.addView(linearLayout);
        }
    }

    private android.view.View.OnClickListener deviceClickListener = new View.OnClickListener() {

        @Override
        public final void onClick(View v) {
            BluetoothDevice device = (BluetoothDevice) v.getTag();
            try {
                BluetoothSocket so = null;
                // API 10 and later use an insecure RFCOMM socket on INSECURE_SERVICE_UUID; older
                // versions use a secure one on SERVICE_UUID.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                    so = device.createInsecureRfcommSocketToServiceRecord(BluetoothConnectStrategy.INSECURE_SERVICE_UUID);
                } else {
                    so = device.createRfcommSocketToServiceRecord(BluetoothConnectStrategy.SERVICE_UUID);
                }
                final BluetoothSocket socket = so;
                final ProgressDialog dialog = new ProgressDialog(getOwnerActivity());
                dialog.setMessage(v.getContext().getString(R.string.loading_status));
                dialog.show();
                AppUtils.getExecutor().execute(new Runnable() {

                    @Override
                    public final void run() {
                        try {
                            // connect blocks, so it runs on the executor, and discovery is
                            // cancelled first because an active scan slows a connection attempt.
                            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                            socket.connect();
                            // The callback receives a Boolean; the progress dialog is dismissed,
                            // then on the UI thread success closes this dialog and failure shows a
                            // toast while leaving it open.
                            strategy.onSocketConnected(socket, false, new ArgCallback() {

                                @Override
                                public final void callback(final Object arg) {
                                    final Boolean success = (Boolean) arg;
                                    dialog.cancel();
                                    getOwnerActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public final void run() {
                                            if (success) {
                                                cancel();
                                            } else {
                                                Toast.makeText(getOwnerActivity(), R.string.client_connet_fail, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });

                                }
                            });

                        } catch (IOException e) {
                            // A failed connect closes the socket, dismisses the progress dialog,
                            // shows a toast and reports a failed result to the strategy.
                            log.warn("Exception", e);
                            try {
                                socket.close();
                            } catch (IOException e1) {
                                log.warn("Exception", e1);
                            }
                            dialog.cancel();
                            getOwnerActivity().runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    Toast.makeText(getOwnerActivity(), R.string.client_connet_fail, Toast.LENGTH_LONG).show();
                                }
                            });
                            strategy.onConnectResult(false, true);
                        }
                    }
                });

            } catch (Exception e) {
                // Failures while creating the socket are only logged, with no toast or report to
                // the strategy.
                log.warn("Exception", e);
            }

        }
    };

    @Override
    protected void onStop() {
        running = false;
        super.onStop();
        log.debug("BluetoothSearch onStop");
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
    }

    @Override
    public void cancel() {
        try {
            super.cancel();
        } catch (Exception e) {
            log.warn("Exception", e);
        }
    }

    @Override
    public void onClick(View v) {
        // Going back closes the dialog and reports to the strategy that no connection was made.
        if (R.id.back_icon == v.getId()) {
            cancel();
            strategy.onConnectResult(false, true);
        }
    }

}
