/*
 * Wraps one BLE device connection and works out which command protocol the device speaks. connect
 * starts a GATT connection; once services are found, notifications are enabled on a fixed
 * characteristic and probes are sent with both a Galaxy and an old protocol instance, with a timer
 * that disconnects if nothing answers. The first notification picks the protocol and stores the
 * detected model. It then either accepts the device and runs the connection callback, or rejects
 * it when it conflicts with platforms already connected; after that, notifications go to the
 * chosen protocol. A disconnect or failed connection closes the GATT and tells the registered
 * listener.
 */
package com.renrolix.hypervibe2.utils.platform;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.renrolix.hypervibe2.R;
import com.renrolix.hypervibe2.model.DeviceModel;
import com.renrolix.hypervibe2.utils.Constants;

import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class DeviceWrapper extends BluetoothGattCallback {
    /**
     * Milliseconds to wait for any reply to the version probes before disconnecting.
     */
    private static final long TIMEOUT = 6000;
    private static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    private BluetoothGatt gatt;
    private BluetoothDevice device;
    private OldProtocol oldProtocol;
    private GalaxyProtocol galaxyProtocol;
    private BaseProtocol actualProtocol;

    private Handler handler;
    private Context context;
    private Runnable connectionCallBack;

    private DisconnectListener disconnectListener;
    private DeviceNameManager deviceNameManager;

    /**
     * Reset on disconnect, so a later connection through this wrapper probes the firmware again.
     */
    private boolean versionDetermined;

    private final PlatformManager.ErrorCallback errorCallback;

    // Drops the connection when the device doesn't answer the version probe in time
    private Runnable disconnect = new Runnable() {
        @Override
        public void run() {
            gatt.disconnect();
        }
    };

    public DeviceWrapper(@NonNull Context context,
                         @NonNull BluetoothDevice device,
                         PlatformManager.ErrorCallback callback) {
        this.context = context;
        this.device = device;
        this.errorCallback = callback;
        this.handler = new Handler(context.getMainLooper());
        deviceNameManager = DeviceNameManager.getInstance();
    }

    public void connect(Runnable callback) {
        this.connectionCallBack = callback;

        // autoConnect is false, so this is a direct connection attempt, and this wrapper receives
        // all the GATT callbacks.
        device.connectGatt(context, false, this);

    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Any non-success status, or any state other than connected, is handled as a disconnect,
        // so failed connection attempts also close the GATT and notify the listener.
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            this.gatt = gatt;
            gatt.discoverServices();
            Log.d(Constants.LOG_TAG_BLE, "connected to " + device.getName() + " / " + device.getAddress());
        } else {
            gatt.close();
            versionDetermined = false;
            Log.d(Constants.LOG_TAG_BLE, "disconnected from " + device.getName() + " / " + device.getAddress());

            if (disconnectListener != null) {
                disconnectListener.onDisconnect(this);
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.d(Constants.LOG_TAG_BLE, "services discovered " + device.getAddress());

        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        // A failed discovery, or a device without the platform's service, is dropped.
        if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
            gatt.disconnect();
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(CHARACTERISTIC_UUID);

        // Enables local notifications so that replies arrive through onCharacteristicChanged.
        gatt.setCharacteristicNotification(characteristic, true);

        galaxyProtocol = new GalaxyProtocol(context, gatt, characteristic);
        oldProtocol = new OldProtocol(context, gatt, characteristic);

        // Probe with both protocols; the first response tells which firmware is running
        galaxyProtocol.version(null);
        oldProtocol.stat();

        // Armed only after both probes are sent; the first notification of any kind removes it.
        handler.postDelayed(disconnect, TIMEOUT);
    }


    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        if (!versionDetermined) {
            checkVersionResponse(characteristic);
            handler.removeCallbacks(disconnect);
        } else if (actualProtocol != null) {
            actualProtocol.handleCharacteristicChange(characteristic);
        }
    }

    private void checkVersionResponse(BluetoothGattCharacteristic characteristic) {

        DeviceModel actualModel = PlatformManager.getInstance().getConnectedDeviceModelOrNull();

        // Any reply not recognised as a Galaxy version reply is treated as an old-firmware stat
        // reply.
        if (galaxyProtocol.isGalaxyVersionResponse(characteristic.getValue())) {
            deviceNameManager.addModel(device.getAddress(), galaxyProtocol.getDeviceModel());
            // A Galaxy device is rejected only when a platform of a different model is already
            // connected, so Galaxy platforms of the same model can join.
            if (actualModel != null && actualModel != galaxyProtocol.getDeviceModel()) {
                gatt.disconnect();
                galaxyProtocol.setConnected(false);
                oldProtocol.setConnected(false);
                showErrorDialog(R.string.error_different_device_models);
            } else {
                actualProtocol = galaxyProtocol;
                galaxyProtocol.setConnected(true);
                oldProtocol.setConnected(false);

                if (connectionCallBack != null) connectionCallBack.run();
            }
        } else {
            // The model is recorded before the acceptance check, so rejected devices still have
            // their model stored.
            deviceNameManager.addModel(device.getAddress(), oldProtocol.getDeviceModel());

            oldProtocol.getFreqFromResponse(characteristic.getStringValue(0));

            // An old-firmware platform must be the only connection: any existing connection
            // rejects it. The message depends on whether the current connection uses the old
            // protocol or a different firmware.
            if (PlatformManager.getInstance().getConnectedDevices().size() > 0) {
                gatt.disconnect();
                galaxyProtocol.setConnected(false);
                oldProtocol.setConnected(false);

                showErrorDialog(PlatformManager.getInstance().getProtocolType() == BaseProtocol.ProtocolType.OLD ?
                        R.string.error_many_platforms_of_old_firmware :
                        R.string.error_platform_different_firmware);

            } else {
                actualProtocol = oldProtocol;
                oldProtocol.setConnected(true);
                galaxyProtocol.setConnected(false);
                if (connectionCallBack != null) connectionCallBack.run();
            }
        }
        // Set even after a rejection; a rejected device has no actualProtocol, so its later
        // notifications are dropped.
        versionDetermined = true;
    }

    /**
     * Posts to the main-looper handler, so the error callback runs on the main thread rather than
     * on the thread that delivered the GATT callback.
     */
    private void showErrorDialog(final int messageResId) {
        if (errorCallback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    errorCallback.onError(messageResId);
                }
            });
        }
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals = false;
        if (obj instanceof DeviceWrapper) {
            DeviceWrapper deviceWrapper = (DeviceWrapper) obj;
            // Identity is the device address, so two wrappers for the same MAC compare equal.
            equals = device.getAddress().equals(deviceWrapper.device.getAddress());
        }
        return equals;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public BaseProtocol getProtocol() {
        return actualProtocol;
    }

    public void registerDisconnectListener(DisconnectListener disconnectListener) {
        this.disconnectListener = disconnectListener;
    }

    public void unRegisterDisconnectListener() {
        disconnectListener = null;
    }

    public interface DisconnectListener {
        void onDisconnect(DeviceWrapper wrapper);
    }

}
