/*
 * Home screen with two entry points: one opens the categories screen and the other opens manual
 * mode for the platform. The manual path first shows a contraindications warning when the device
 * model is G25. After that, either directly or once the user taps continue, it checks that a
 * platform is connected and starts the manual screen with the current device model.
 */
package com.renrolix.hypervibe2.fragments;

import android.content.DialogInterface;

import com.renrolix.hypervibe2.R;
import com.renrolix.hypervibe2.activitites.CategoriesActivity_;
import com.renrolix.hypervibe2.activitites.ManualActivity_;
import com.renrolix.hypervibe2.dialogs.BaseDialogBuilder;
import com.renrolix.hypervibe2.dialogs.ConnectionDialogBuilder;
import com.renrolix.hypervibe2.model.DeviceModel;
import com.renrolix.hypervibe2.utils.platform.PlatformManager;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.fragment_home)
public class HomeFragment extends BaseFragment {

    @AfterViews
    protected void init() {}

    @Click(R.id.programsBtn)
    protected void showProgramsScreen() {
        CategoriesActivity_.intent(this).start();
    }

    @Click(R.id.platformBtn)
    protected void manualBtnClicked() {
        // For any model other than G25 the warning is skipped and the connection check runs at
        // once. Choosing quit closes the dialog without opening anything.
        if (showContraindicationWarning()) {
            new BaseDialogBuilder(getActivity(), R.string.alert_message_contraindications)
                    .setNegativeButton(R.string.alert_btn_quit, null)
                    .setPositiveButton(R.string.alert_btn_continue, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showManualScreen();
                        }
                    }).show();
        } else {
            showManualScreen();
        }
    }

    private boolean showContraindicationWarning() {
        // The model used here is the connected one or a default, so with nothing connected the
        // result depends on what that default is.
        return PlatformManager.getInstance().getConnectedDeviceModelOrDefault() == DeviceModel.G25;
    }

    private void showManualScreen() {
        // The model is read again at launch, after any dialog, so it reflects the connection state
        // at that moment.
        if (canRunManual()) {
            ManualActivity_.intent(getActivity())
                    .model(PlatformManager.getInstance().getConnectedDeviceModelOrDefault())
                    .start();
        }
    }

    /**
     * Blocks the manual screen and shows a connection dialog when PlatformManager reports no
     * connected device.
     */
    private boolean canRunManual() {
        if (PlatformManager.getInstance().getConnectedDevices().size() == 0) {
            new ConnectionDialogBuilder(getActivity(), R.string.error_manual_need_platform_connected).show();
            return false;
        }
        return true;
    }
}
