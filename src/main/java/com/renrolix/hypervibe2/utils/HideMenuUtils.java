/*
 * Hides the menu restriction for every connected or default device model except DeviceModel.G25.
 */
package com.renrolix.hypervibe2.utils;

import com.renrolix.hypervibe2.model.DeviceModel;
import com.renrolix.hypervibe2.utils.platform.PlatformManager;

public class HideMenuUtils extends HideUtils {

    @Override
    public boolean hideMenuRestriction() {
        return PlatformManager.getInstance().getConnectedDeviceModelOrDefault() != DeviceModel.G25;
    }
}
