/*
 * Wraps either a BluetoothDevice or a BluetoothGatt in one type, so items of both kinds can be
 * held and compared together and each can report a MAC address.
 */
package com.renrolix.hypervibe2.model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.support.annotation.NonNull;

public class BleItem {

    private Object bleObject;
    public BleItem(@NonNull BluetoothDevice bluetoothDevice){
        bleObject = bluetoothDevice;
    }

    public BleItem(@NonNull BluetoothGatt bluetoothGatt){
        bleObject = bluetoothGatt;
    }

    public String getMacAddress(){
        // Only the two constructors set bleObject, so anything that is not a device is a GATT.
        if(bleObject instanceof  BluetoothDevice){
            return ((BluetoothDevice)bleObject).getAddress();
        } else {
            return ((BluetoothGatt)bleObject).getDevice().getAddress();
        }
    }

    public Object getBleObject(){
        return bleObject;
    }

    @Override
    public boolean equals(Object o) {
        // Items are equal only when their wrapped objects are equal, so a device item and a GATT
        // item for the same address are not equal.
        return o instanceof BleItem && ((BleItem)o).bleObject.equals(bleObject);
    }
}
