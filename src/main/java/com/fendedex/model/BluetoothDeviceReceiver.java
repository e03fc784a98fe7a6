/*
 * Keeps a process-wide record of Bluetooth devices found during discovery, keyed by hardware
 * address. getInstance lazily creates the single receiver and registers it with the application
 * context for found, discovery-started and discovery-finished broadcasts. onReceive stores each
 * found device in devices and starts discovery again whenever a run finishes, so scanning
 * continues until something else cancels it.
 */
package com.fendedex.model;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BluetoothDeviceReceiver extends BroadcastReceiver {

    private static final Logger log = LoggerFactory.getLogger(BluetoothDeviceReceiver.class);

    /**
     * Keyed by address, so a device seen again replaces its earlier entry and iteration runs in
     * address order; BluetoothSearchDialog reads it to build its buttons.
     */
    protected Map<String, BluetoothDevice> devices = new TreeMap<String, BluetoothDevice>();

    /**
     * Synchronized so that concurrent first callers cannot create and register two receivers;
     * registering with the application context ties the receiver to the process rather than to one
     * activity.
     */
    public static synchronized BluetoothDeviceReceiver getInstance(Context context) {
        if (instance == null) {
            log.info("new instance for it");
            instance = new BluetoothDeviceReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            Context appContext = context.getApplicationContext();
            appContext.registerReceiver(instance, filter);// 注册监听函数
        }
        log.info("get instance: {} {}", instance, instance.devices);
        return instance;
    }

    private static BluetoothDeviceReceiver instance;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            log.info("Bluetooth:{}", intent);
            String action = intent.getAction();
            // 找到设备后获取其设备
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                log.info("Bluetooth device:{} {}", device.getName(), device.getAddress());
                instance.devices.put(device.getAddress(), device);
                log.info("Bluetooth device map size:{} {}", instance, devices.size());
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                try {
                    // A finished discovery run is restarted at once.
                    BluetoothAdapter.getDefaultAdapter().startDiscovery();
                } catch (Exception e) {
                    log.warn("Exception", e);
                }
            }
        } catch (Exception e) {
            log.warn("Exception", e);
        }
    }

}
