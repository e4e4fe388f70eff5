// Stand-in for the cast library's CastDevice: carried in a media route's extras.
package com.google.android.gms.cast;

import android.os.Bundle;

public class CastDevice {

    private static final String EXTRA_DEVICE_ID = "com.google.android.gms.cast.EXTRA_CAST_DEVICE_ID";

    private final String deviceId;

    CastDevice(String deviceId) {
        this.deviceId = deviceId;
    }

    public static CastDevice getFromBundle(Bundle extras) {
        if (extras == null || extras.getString(EXTRA_DEVICE_ID) == null) {
            return null;
        }
        return new CastDevice(extras.getString(EXTRA_DEVICE_ID));
    }

    /**
     * Stores only the id; the library stores the whole device.
     */
    public void putInBundle(Bundle bundle) {
        bundle.putString(EXTRA_DEVICE_ID, deviceId);
    }
}
