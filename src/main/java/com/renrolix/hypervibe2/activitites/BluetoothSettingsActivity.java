/*
 * Lists Bluetooth LE platforms in two sections, connected and nearby, and lets the user connect or
 * disconnect one with a tap. Every refresh first passes checkConditions, which checks that
 * Bluetooth is on, then location permission, then location services; each failure starts a
 * recovery step whose result calls loadData again. A passing refresh reloads connected devices
 * from PlatformManager and runs a timed scan, and onLeScan adds matching devices through the
 * main-thread handler. PlatformManager update events trigger a refresh too, and the screen holds
 * its updates listener, error callback and reconnect flag only while it is alive.
 */
package com.renrolix.hypervibe2.activitites;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AdapterView;

import com.renrolix.hypervibe2.R;
import com.renrolix.hypervibe2.adapters.listView.BleDevicesAdapter;
import com.renrolix.hypervibe2.adapters.listView.MultipleHeaderAdapter;
import com.renrolix.hypervibe2.dialogs.BaseDialogBuilder;
import com.renrolix.hypervibe2.dialogs.ErrorDialogBuilder;
import com.renrolix.hypervibe2.model.BleItem;
import com.renrolix.hypervibe2.model.DeviceModel;
import com.renrolix.hypervibe2.utils.platform.BaseProtocol;
import com.renrolix.hypervibe2.utils.platform.DeviceNameManager;
import com.renrolix.hypervibe2.utils.platform.PlatformManager;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;

@EActivity(R.layout.layout_list_view)
public class BluetoothSettingsActivity extends BaseListViewActivity<MultipleHeaderAdapter> implements
        BluetoothAdapter.LeScanCallback, PlatformManager.ErrorCallback {

    /**
     * Only devices whose advertised name starts with this prefix are listed; unnamed devices are
     * skipped.
     */
    private static final String DEVICE_NAME = "HMSoft";
    /**
     * Scan length in milliseconds; each loadData stops its scan and the refresh spinner 5000 ms
     * after starting it.
     */
    private static final long SCAN_PERIOD = 5000;
    private static final int RC_ENABLE_BT = 1001;
    private static final int RC_ENABLE_LOCATION_PERMISSION = 1002;
    private static final int RC_ENABLE_LOCATION_SERVICES = 1003;

    /**
     * Stays null when the system has no Bluetooth adapter; checkConditions treats that the same as
     * Bluetooth being off.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Created in init on the UI thread, so runnables posted from scan and update callbacks touch
     * the adapters on that thread.
     */
    private Handler handler;
    private BleDevicesAdapter availableDevicesAdapter;
    private PlatformManager platformManager;
    private BleDevicesAdapter connectedDevicesAdapter;
    private BroadcastReceiver bluetoothStateReceiver;

    /**
     * Order matters: the handler must exist before any update can post to it, the list must exist
     * before the first loadData fills it, and the Bluetooth adapter must be fetched before the
     * receiver or the checks use it.
     */
    @Override
    protected void init() {
        setTitle(R.string.label_bluetooth_settings);

        handler = new Handler();
        platformManager = PlatformManager.getInstance();
        // Cleared for the lifetime of this screen and set back to true in onDestroy.
        platformManager.setNeedToReconnect(false);

        platformManager.registerUpdatesListener(new PlatformManager.UpdatesListener() {
            @Override
            public void onUpdate() {
                // Updates can come from other threads, so the refresh is posted to the UI-thread
                // handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadData(true);
                    }
                });
            }
        });

        initRefreshLayout();
        initList();
        initBluetoothAdapter();
        initBluetoothReceiver();
        loadData(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The error callback is held only while the screen is in the foreground, so error dialogs
        // are never raised on a paused activity.
        PlatformManager.getInstance().setErrorCallback(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PlatformManager.getInstance().setErrorCallback(null);
    }

    @Override
    protected void initEmptyView() {
    }

    @Override
    protected MultipleHeaderAdapter getAdapter() {
        // These two fields are the section adapters that loadData and onLeScan fill; connected
        // devices form the first section and scan results the second.
        connectedDevicesAdapter = new BleDevicesAdapter(this, R.string.label_bt_no_connected_devices);
        availableDevicesAdapter = new BleDevicesAdapter(this, R.string.label_bt_no_available_devices);
        MultipleHeaderAdapter adapter = new MultipleHeaderAdapter(this);
        adapter.addSection(getString(R.string.label_ble_section_connected), connectedDevicesAdapter);
        adapter.addSection(getString(R.string.label_ble_section_disconnected), availableDevicesAdapter);
        return adapter;
    }

    @Override
    protected void loadData(boolean isRefreshing) {
        // On failure nothing is reloaded; checkConditions has already started the matching
        // recovery step.
        if (checkConditions()) {
            // Any scan still running is stopped first, with its pending stop, so a refresh during a
            // scan restarts it for a full period instead of leaving two running.
            bluetoothAdapter.stopLeScan(this);
            handler.removeCallbacksAndMessages(null);
            connectedDevicesAdapter.clear();
            connectedDevicesAdapter.addAll(platformManager.getConnectedDevices());
            // Scan results are dropped on each refresh and rebuilt only from this scan's
            // callbacks.
            availableDevicesAdapter.clear();
            adapter.notifyDataSetChanged();
            bluetoothAdapter.startLeScan(this);
            swipeRefreshLayout.setRefreshing(isRefreshing);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bluetoothAdapter.stopLeScan(BluetoothSettingsActivity.this);
                    swipeRefreshLayout.setRefreshing(false);
                }
            }, SCAN_PERIOD);
        }
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Runs on a thread chosen by the Bluetooth stack, so the UI work below is posted to the
        // handler.
        if ((device.getName() != null) && (device.getName().startsWith(DEVICE_NAME))) {
            final BluetoothDevice finalDevice = device;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    availableDevicesAdapter.add(new BleItem(finalDevice));
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Connected entries hold a BluetoothGatt and scanned entries a BluetoothDevice, so the
        // type of the wrapped object decides whether a tap disconnects or connects.
        final BleItem wrapper = (BleItem) adapter.getItem(position);
        if (wrapper != null) {
            final Object item = wrapper.getBleObject();
            if (item instanceof BluetoothGatt) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((BluetoothGatt) item).disconnect();
                    }
                });
            } else if (item instanceof BluetoothDevice) {
                BaseProtocol.ProtocolType protocolType = platformManager.getProtocolType();
                // When the connected platform speaks the OLD protocol, no further platform may be
                // connected and an error is shown.
                if (protocolType != null && protocolType == BaseProtocol.ProtocolType.OLD) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new ErrorDialogBuilder(BluetoothSettingsActivity.this, R.string.error_many_platforms_of_old_firmware).show();
                        }
                    });
                } else {
                    BluetoothDevice bdItem = (BluetoothDevice) item;
                    DeviceNameManager deviceManager = DeviceNameManager.getInstance();
                    DeviceModel model = deviceManager.getModel(bdItem.getAddress());
                    DeviceModel actualModel = platformManager.getConnectedDeviceModelOrNull();
                    // Connection is refused only when both models are known and differ, for
                    // example a saved model G25 for this address while a different model is
                    // connected; if the address has no saved model or nothing is connected, the
                    // connect goes ahead.
                    if (model != null && model != actualModel && actualModel != null) {
                        new ErrorDialogBuilder(this)
                                .setMessage(R.string.error_different_device_models)
                                .show();
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                platformManager.connect((BluetoothDevice) item);
                            }
                        });
                    }
                }
            }
        }
    }

    private void initBluetoothAdapter() {
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
    }

    private void initBluetoothReceiver() {
        bluetoothStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only a switch to STATE_OFF is handled; it reruns the checks, which ask the user
                // to turn Bluetooth back on, and the result is ignored.
                if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_OFF) {
                        checkConditions();
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothStateReceiver, filter);
    }

    /**
     * Checks run in order and stop at the first failure: Bluetooth enabled, then on Android M and
     * later the coarse location permission, then the GPS location provider. Returns true only when
     * all pass; each failure starts a request whose result comes back to onBtResult,
     * onRequestPermissionsResult or onLocationResult, and those call loadData, which checks again.
     */
    private boolean checkConditions() {
        boolean result = true;
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, RC_ENABLE_BT);
            result = false;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        RC_ENABLE_LOCATION_PERMISSION);
                result = false;
            } else if (!((LocationManager) getSystemService(Context.LOCATION_SERVICE))
                    .isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                // Not cancelable, so the user must either leave the screen or open the location
                // settings.
                new BaseDialogBuilder(this)
                        .setMessage(getString(R.string.alert_message_enable_location))
                        .setNegativeButton(R.string.label_control_panel_exit, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setPositiveButton(getString(R.string.alert_btn_enable_location), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent enableLocation = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivityForResult(enableLocation, RC_ENABLE_LOCATION_SERVICES);
                            }
                        })
                        .setCancelable(false)
                        .show();
                result = false;
            }
        }

        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant reloads; after a denial a refresh asks again.
        if (requestCode == RC_ENABLE_LOCATION_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadData(true);
        }
    }

    @OnActivityResult(RC_ENABLE_BT)
    protected void onBtResult(int resultCode) {
        // Declining to turn Bluetooth on closes the screen, as a device list is not possible
        // without it.
        if (resultCode != Activity.RESULT_OK) {
            finish();
        } else {
            loadData(true);
        }
    }

    @OnActivityResult(RC_ENABLE_LOCATION_SERVICES)
    protected void onLocationResult() {
        // Called however the settings screen was left, so loadData checks again whether location
        // is actually on.
        loadData(true);
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in init.
        unregisterReceiver(bluetoothStateReceiver);
        connectedDevicesAdapter.unregisterReceiver();
        availableDevicesAdapter.unregisterReceiver();
        platformManager.unRegisterUpdatesListener();
        platformManager.setNeedToReconnect(true);
        super.onDestroy();
    }

    @Override
    public void onError(int messageResId) {
        new ErrorDialogBuilder(this, messageResId).show();
    }
}
