package com.renrolix.hypervibe2.model.database;

import com.j256.ormlite.field.DatabaseField;
import com.renrolix.hypervibe2.model.DeviceModel;

/**
 * A platform known by its MAC, with the name the user gave it and the model it reported.
 */
public class Device {

    @DatabaseField(columnName = Model.COLUMN_PLATFORM_MAC, id = true)
    private String mac;

    @DatabaseField
    private String name;

    @DatabaseField
    private DeviceModel deviceModel;

    /**
     * For ORMLite, which builds rows through a no-argument constructor.
     */
    Device() {
    }

    public Device(String mac) {
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DeviceModel getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(DeviceModel deviceModel) {
        this.deviceModel = deviceModel;
    }
}
