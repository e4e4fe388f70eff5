/*
 * Stores per-MAC display names and detected device models through the database model, and builds
 * the strings shown for each device. Lookups fall back to a localized default name and an empty
 * model suffix when nothing is stored, so getFullName yields usable text even for unknown devices.
 * Recording a model for the first time broadcasts a local device-name-changed intent so listeners
 * can refresh; renaming does not broadcast.
 */
package com.renrolix.hypervibe2.utils.platform;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.renrolix.hypervibe2.R;
import com.renrolix.hypervibe2.app.App;
import com.renrolix.hypervibe2.model.DeviceModel;
import com.renrolix.hypervibe2.model.database.Device;
import com.renrolix.hypervibe2.model.database.Model;
import com.renrolix.hypervibe2.utils.Constants;

public class DeviceNameManager {

    private static final String DEFAULT_DISPLAYING_NAME = "Hypervibe";
    private static DeviceNameManager instance;

    /**
     * The constructor replaces this initial value with the localized string resource.
     */
    private String defaultDisplayingName = DEFAULT_DISPLAYING_NAME;


    private LocalBroadcastManager localBroadcastManager;

    private Model model;

    /**
     * Needs App.getInstance() to be ready, since both the default name and the broadcast manager
     * come from the application.
     */
    private DeviceNameManager() {
        model = new Model();
        defaultDisplayingName = App.getInstance().getString(R.string.default_dispaying_neme);
        localBroadcastManager =
                LocalBroadcastManager.getInstance(App.getInstance().getApplicationContext());
    }

    public static DeviceNameManager getInstance() {
        if (instance == null) instance = new DeviceNameManager();
        return instance;
    }


    /**
     * A stored model is never overwritten, and the broadcast goes out only when a model is first
     * set; for example, a second detection for the same MAC writes and sends nothing.
     */
    public void addModel(String mac, DeviceModel deviceModel) {
        Device device = model.getDeviceByMac(mac);
        if (device == null) {
            device = new Device(mac);
        }
        if (device.getDeviceModel() == null) {
            device.setDeviceModel(deviceModel);
            model.createOrUpdate(device);
            sendIntent();
        }
    }


    /**
     * Unlike addModel, this replaces any stored name and sends no broadcast.
     */
    public void addName(String mac, String name) {
        Device device = model.getDeviceByMac(mac);
        if (device == null) {
            device = new Device(mac);
        }
        device.setName(name);
        model.createOrUpdate(device);
    }


    private void sendIntent() {
        Intent intent = new Intent(Constants.INTENT_DEVICE_NAME_CHANGED);
        localBroadcastManager.sendBroadcast(intent);
    }

    public String getName(String mac) {
        String displayingName = defaultDisplayingName;
        Device device = model.getDeviceByMac(mac);
        if (device != null) {
            String name = device.getName();
            if (name != null) displayingName = name;
        }
        return displayingName;
    }

    public String getModelPostfix(String mac) {
        String modelPostfix = "";

        Device device = model.getDeviceByMac(mac);
        if (device != null) {
            DeviceModel deviceModel = device.getDeviceModel();
            // With a stored model the suffix is " - " followed by its string value, which
            // getFullName appends to the name.
            if (deviceModel != null)
                modelPostfix = " - " + deviceModel.stringValue();
        }
        return modelPostfix;
    }

    public DeviceModel getModel(String mac) {
        Device device = model.getDeviceByMac(mac);
        return device != null ? device.getDeviceModel() : null;
    }

    public String getFullName(String mac) {
        return getName(mac) + getModelPostfix(mac);
    }
}
