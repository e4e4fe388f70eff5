package com.renrolix.hypervibe2.utils.platform;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs one LE scan on the system adapter and hands each result to every registered callback, so
 * several listeners can share the scan.
 */
public class HvBluetoothAdapter {

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Scan results may arrive on another thread than the one that adds or removes callbacks.
     */
    private List<BluetoothAdapter.LeScanCallback> callbacks = new CopyOnWriteArrayList<>();
    private boolean scanning;

    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            for (BluetoothAdapter.LeScanCallback callback : callbacks) {
                callback.onLeScan(device, rssi, scanRecord);
            }
        }
    };

    public HvBluetoothAdapter(BluetoothAdapter bluetoothAdapter) {
        this.bluetoothAdapter = bluetoothAdapter;
    }

    /**
     * A callback already registered is not added twice.
     */
    public void addCallback(BluetoothAdapter.LeScanCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(BluetoothAdapter.LeScanCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Does nothing while a scan is running; a scan the adapter refuses (e.g. Bluetooth off) counts
     * as not running.
     */
    public void startScan() {
        if (!scanning) {
            scanning = bluetoothAdapter.startLeScan(scanCallback);
        }
    }

    public void stopScan() {
        if (scanning) {
            bluetoothAdapter.stopLeScan(scanCallback);
            scanning = false;
        }
    }
}
