package com.fendedex.model;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fendedex.sdk.r.R;

import java.io.IOException;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bluetooth connect strategy: the player hosts (listens for one socket) or joins (picks a found
 * device in BluetoothSearchDialog). The BluetoothConnection and the picker report back here.
 */
class BluetoothConnectStrategy implements ConnectStrategy {

    private static final Logger log = LoggerFactory.getLogger(BluetoothConnectStrategy.class);

    static final UUID SERVICE_UUID = UUID.fromString("79d58dc7-c350-49ca-a411-baddfc1faac7");
    // the host listens on this one
    static final UUID INSECURE_SERVICE_UUID = UUID.fromString("03ef7b0f-e5c2-40a0-bf52-e2027b653c2b");

    /**
     * Set at the start of connect; the events below need connect to have run first.
     */
    private ClientConnCallback callback;
    // null until a socket connects
    private BluetoothConnection connection;
    // the picker's callback, waiting for the result of its socket
    private ArgCallback<Boolean> picker;
    // the host's listening socket, kept so cancelling the wait can close it
    BluetoothServerSocket serverSocket;

    BluetoothConnectStrategy() {
    }

    @Override
    public void connect(final Activity owner, final ClientConnCallback callback, Object... params) {
        // Stored before the adapter check, so even the early failure goes to this callback.
        this.callback = callback;
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // No adapter: failure is reported at once and no dialog is shown.
        if (adapter == null) {
            log.info("no bluetooth adapter");
            callback.connectCallback(false);
            return;
        }
        if (!adapter.isEnabled()) {
            // enable() returns before the radio is on; the choice dialog shows meanwhile.
            adapter.enable();
        }
        final AlertDialogBuilder dialog = new AlertDialogBuilder(owner);
        TextView cancelView = (TextView) dialog.findViewById(R.id.right_text);
        cancelView.setText(android.R.string.cancel);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling the choice reports failure to the game.
                dialog.cancel();
                callback.connectCallback(false);
            }
        });
        dialog.setMessage(R.string.bluetooth_option);
        dialog.setPositiveButton(R.string.client_create_host, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setButton has already dismissed the choice dialog when this runs.
                startHost(owner, adapter);
            }
        });
        dialog.setNegativeButton(R.string.client_connect_host, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // registers the receiver that collects the found devices
                BluetoothDeviceReceiver.getInstance(owner);
                adapter.startDiscovery();
                // Devices found from here on land in the receiver's map.
                new BluetoothSearchDialog(owner, BluetoothConnectStrategy.this).show();
            }
        });
        dialog.show();
    }

    /**
     * Shows the waiting dialog and accepts one socket on the executor.
     */
    private void startHost(final Activity owner, final BluetoothAdapter adapter) {
        final AlertDialogBuilder waiting = new AlertDialogBuilder(owner);
        waiting.setContentView(new ProgressBar(owner));
        waiting.setTitle(R.string.client_waiting_connect);
        TextView cancelView = (TextView) waiting.findViewById(R.id.right_text);
        cancelView.setText(android.R.string.cancel);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the listening socket makes the pending accept() throw; that IOException
                // is only logged, since failure is reported right here.
                try {
                    // the listening socket may not be open yet
                    if (serverSocket != null) {
                        serverSocket.close();
                    }
                } catch (IOException e) {
                    log.warn("Exception", e);
                }
                callback.connectCallback(false);
                waiting.cancel();
            }
        });
        waiting.show();
        AppUtils.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Assigned before accept() blocks, so the cancel handler can close it.
                    serverSocket = adapter.listenUsingInsecureRfcommWithServiceRecord(owner.getPackageName(),
                            INSECURE_SERVICE_UUID);
                    BluetoothSocket socket = serverSocket.accept();
                    log.info("bluetooth accepted:{}", socket);
                    // Only one client is accepted; no further connections are taken.
                    serverSocket.close();
                    waiting.dismiss();
                    // The host has no picker waiting.
                    onSocketConnected(socket, true, null);
                } catch (IOException e) {
                    log.warn("Exception", e);
                }
            }
        });
    }

    @Override
    public ConnectSession getSession() {
        // Null until a socket connects.
        return connection;
    }

    /**
     * Starts the reader of the new connection; its first result goes to the picker, if any.
     */
    void onSocketConnected(BluetoothSocket socket, boolean host, ArgCallback<Boolean> picker) {
        // Each call replaces the previous connection and picker.
        this.picker = picker;
        connection = new BluetoothConnection(socket, this, host);
        connection.startReading();
    }

    /**
     * Hands the result to the waiting picker, and to the game when report is true.
     */
    void onConnectResult(boolean success, boolean report) {
        log.info("bluetooth connect result:{} report:{}", success, report);
        if (picker != null) {
            // Cleared before the call, so a picker set while it runs is not wiped and each picker
            // gets at most one result.
            ArgCallback<Boolean> p = picker;
            picker = null;
            p.callback(success);
        }
        if (report) {
            callback.connectCallback(success);
        }
    }

    void onDataReceived(byte[] data) {
        // Requires connect to have set the callback.
        callback.readCallback(data);
    }

    void onDisconnected() {
        callback.connectCallback(false);
    }
}
