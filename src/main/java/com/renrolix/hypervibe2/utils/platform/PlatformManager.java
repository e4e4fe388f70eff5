/*
 * Keeps one shared manager for the connected BLE platforms, forwards each control command to every
 * connected device's protocol, and reconnects to the last used platform by address. connect adds a
 * wrapper to deviceWrappers once its connection completes and saves the device address, and
 * onDisconnect removes it. A handler-driven loop alternates the scan and stopScan runnables to
 * look for the saved address while needToReconnect is true and nothing is connected. Model,
 * frequency limit and protocol type queries read only the first connected device.
 */
package com.renrolix.hypervibe2.utils.platform;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrolix.hypervibe2.model.BleItem;
import com.renrolix.hypervibe2.model.DeviceModel;
import com.renrolix.hypervibe2.utils.Prefs_;

import java.util.ArrayList;
import java.util.List;

public class PlatformManager implements DeviceWrapper.DisconnectListener {

    /**
     * Scan cycle timing in milliseconds: each scan lasts 10 000 ms and the next starts 60 000 ms
     * after it stops, so one cycle takes 70 seconds.
     */
    private static final long AUTO_CONNECT_SCAN_INTERVAL = 1000 * 60;
    private static final long AUTO_CONNECT_SCAN_DURATION = 1000 * 10;

    /**
     * Set once by initialize; getInstance throws until then, and initialize throws if called
     * again.
     */
    private static PlatformManager instance;
    public static final DeviceModel DEFAULT_MODEL = DeviceModel.G25;

    private List<DeviceWrapper> deviceWrappers;
    /**
     * Connects only when a result's address equals the saved last MAC; a null saved MAC matches
     * nothing.
     */
    private BluetoothAdapter.LeScanCallback autoConnectCallback =new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            String lastMac = Prefs_.getInstance_(context).getLastPlatformMac();
            if(device.getAddress().equals(lastMac))
                connect(device);
        }
    };

    private Context context;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the manager, so
     * initialize needs a thread with a Looper, and both runnables run there.
     */
    private Handler handler = new Handler();
    private HvBluetoothAdapter hvBluetoothAdapter;
    private ErrorCallback errorCallback;

    private UpdatesListener updatesListener;

    // Scans for the last used platform while nothing is connected
    private Runnable scan = new Runnable() {
        @Override
        public void run() {
            // The loop ends here when reconnecting is off, a device is connected, or no address
            // was ever saved; it restarts only when onDisconnect or setNeedToReconnect posts scan
            // again.
            if(needToReconnect && deviceWrappers.size() <= 0) {
                String lastMac = Prefs_.getInstance_(context).getLastPlatformMac();
                if(lastMac != null) {
                    hvBluetoothAdapter.addCallback(autoConnectCallback);
                    hvBluetoothAdapter.startScan();
                    handler.postDelayed(stopScan, AUTO_CONNECT_SCAN_DURATION);
                }
            }
        }
    };
    private Runnable stopScan = new Runnable() {
        @Override
        public void run() {
            hvBluetoothAdapter.stopScan();
            hvBluetoothAdapter.removeCallback(autoConnectCallback);
            // Reposts scan 60 seconds later, so the loop goes on until needToReconnect turns false
            // or scan finds its conditions unmet.
            if(needToReconnect)
                handler.postDelayed(scan, AUTO_CONNECT_SCAN_INTERVAL);
        }
    };

    /**
     * True at start, though the constructor starts no loop; connect sets it false, so a later
     * disconnect starts no scan until setNeedToReconnect(true).
     */
    private boolean needToReconnect = true;

    private PlatformManager(Context context, HvBluetoothAdapter hvBluetoothAdapter) {
        deviceWrappers = new ArrayList<>();
        this.context = context;
        this.hvBluetoothAdapter = hvBluetoothAdapter;
    }

    public static void initialize(@NonNull Context mainContext, HvBluetoothAdapter hvBluetoothAdapter) {
        if(instance != null)
            throw new IllegalStateException("Platform Manager should be initialized once");
        instance = new PlatformManager(mainContext, hvBluetoothAdapter);
    }

    public static PlatformManager getInstance() {
        if(instance == null)
            throw new RuntimeException("Should call initialize(Context) first");
        return instance;
    }

    /**
     * Builds a new list on each call, one BleItem per connected wrapper, empty when nothing is
     * connected.
     */
    public List<BleItem> getConnectedDevices() {
        List<BleItem> devices = new ArrayList<>();
        for (DeviceWrapper deviceWrapper : deviceWrappers)
            devices.add(new BleItem(deviceWrapper.getGatt()));
        return devices;
    }

    @Nullable
    public DeviceModel getConnectedDeviceModelOrNull() {
        return deviceWrappers.size() > 0 ? deviceWrappers.get(0).getProtocol().getDeviceModel() : null;
    }

    @NonNull
    public DeviceModel getConnectedDeviceModelOrDefault() {
        // With nothing connected this returns DEFAULT_MODEL, so getMaxFrequency then reports the
        // G25 limit.
        return deviceWrappers.size() > 0 ? deviceWrappers.get(0).getProtocol().getDeviceModel() : DEFAULT_MODEL;
    }

    public int getMaxFrequency() {
        return getConnectedDeviceModelOrDefault().getMaxFrequency();
    }

    public void connect(final BluetoothDevice device) {
        // The wrapper gets the errorCallback set at this moment, so setErrorCallback must come
        // first; a new wrapper is built each call, so both contains checks rely on DeviceWrapper's
        // equals.
        final DeviceWrapper deviceWrapper = new DeviceWrapper(context, device, errorCallback);
        if(!deviceWrappers.contains(deviceWrapper)) {
            deviceWrapper.registerDisconnectListener(this);
            deviceWrapper.connect(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the list may have changed while connecting; the steps
                    // after it run either way.
                    if (!deviceWrappers.contains(deviceWrapper)) {
                        deviceWrappers.add(deviceWrapper);
                        notifyUpdate();
                    }
                    // Turns reconnecting off and drops a pending scan; the posted stopScan stops
                    // scanning and, with the flag now false, schedules no new scan.
                    needToReconnect = false;
                    handler.removeCallbacks(scan);
                    handler.post(stopScan);
                    Prefs_.getInstance_(context).setLastPlatformMac(device.getAddress());
                }
            });
        }
    }

    @Override
    public void onDisconnect(DeviceWrapper deviceWrapper) {
        deviceWrappers.remove(deviceWrapper);
        notifyUpdate();
        // Posts scan at once rather than after the 60 second interval.
        if(needToReconnect) {
            handler.post(scan);
        }
    }

    /**
     * This and the command methods below forward to every connected device's protocol in list
     * order and do nothing when none is connected.
     */
    public void resume() {
        for(DeviceWrapper deviceWrapper : deviceWrappers)
            deviceWrapper.getProtocol().start();
    }

    @Nullable
    public BaseProtocol.ProtocolType getProtocolType() {
        return deviceWrappers.size() > 0 ? deviceWrappers.get(0).getProtocol().getProtocolType() : null;
    }

    public void pause() {
        for(DeviceWrapper deviceWrapper : deviceWrappers)
            deviceWrapper.getProtocol().pause();
    }

    public void stop() {
        for(DeviceWrapper deviceWrapper : deviceWrappers)
            deviceWrapper.getProtocol().stop();
    }

    public void stat() {
        for(DeviceWrapper deviceWrapper : deviceWrappers)
            deviceWrapper.getProtocol().stat();
    }

    public void fup() {
        for(DeviceWrapper deviceWrapper : deviceWrappers)
            deviceWrapper.getProtocol().fup();
    }

    public void fdown() {
        for(DeviceWrapper deviceWrapper : deviceWrappers)
            deviceWrapper.getProtocol().fdown();
    }

    public void setFrequency(int freq) {
        for(DeviceWrapper deviceWrapper : deviceWrappers)
            deviceWrapper.getProtocol().setFrequency(freq);
    }

    public void setAmplitude(int amp) {
        for(DeviceWrapper deviceWrapper : deviceWrappers)
            deviceWrapper.getProtocol().setAmplitude(amp);

    }
    public void enterProgramMode() {
        for(DeviceWrapper deviceWrapper : deviceWrappers)
            deviceWrapper.getProtocol().enterProgramMode();
    }

    public void enterManualMode() {
        for(DeviceWrapper deviceWrapper : deviceWrappers)
            deviceWrapper.getProtocol().enterManualMode();
    }

    /**
     * Holds one listener; registering replaces the previous one, and notifyUpdate calls it after a
     * device is added or removed.
     */
    public void registerUpdatesListener(UpdatesListener updatesListener) {
        this.updatesListener = updatesListener;
    }

    public void unRegisterUpdatesListener() {
        this.updatesListener = null;
    }

    private void notifyUpdate() {
        if(updatesListener != null)
            updatesListener.onUpdate();
    }

    /**
     * Ends a running scan and clears both pending runnables first so that two scan loops never run
     * at once; a new loop starts only when nothing is connected.
     */
    public void setNeedToReconnect(boolean needToReconnect) {
        this.needToReconnect = needToReconnect;
        handler.removeCallbacks(stopScan);
        // Runs stopScan synchronously; when the flag is true it reposts scan for 60 seconds later,
        // which the next removeCallbacks cancels, so this order must stay.
        stopScan.run();
        handler.removeCallbacks(scan);
        if(needToReconnect && deviceWrappers.size() == 0)
            handler.post(scan);
    }

    public PlatformManager setErrorCallback(ErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
        return this;
    }

    public interface ErrorCallback {
        void onError(int error);
    }

    public interface UpdatesListener {
        void onUpdate();
    }

    /**
     * Reaches only devices connected at the time of the call; devices connected later do not get
     * the listener from here.
     */
    public void setStatUpdateListener(BaseProtocol.StatUpdateListener listener) {
        for(DeviceWrapper deviceWrapper : deviceWrappers)
            deviceWrapper.getProtocol().setListener(listener);
    }
}
