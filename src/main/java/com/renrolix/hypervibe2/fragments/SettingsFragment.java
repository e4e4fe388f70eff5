/*
 * Binds preference switches, a language picker, purchase restore and a password-guarded menu
 * restriction. The Wi-Fi switch writes to prefs directly. The restriction switch instead opens a
 * password dialog and changes prefs only after validation. While the restriction is on, the
 * Bluetooth, Wi-Fi-download and restore-purchases rows are hidden and a registered
 * MenuRestrictionListener is told of each change. Restoring purchases chains an async billing
 * helper, an inventory query and a web request, with one progress dialog held in a field across
 * those callbacks.
 */
package com.renrolix.hypervibe2.fragments;

import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.InputFilter;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrolix.hypervibe2.R;
import com.renrolix.hypervibe2.activitites.BluetoothSettingsActivity_;
import com.renrolix.hypervibe2.app.App;
import com.renrolix.hypervibe2.dialogs.BaseDialogBuilder;
import com.renrolix.hypervibe2.dialogs.ErrorDialogBuilder;
import com.renrolix.hypervibe2.dialogs.LoginDialogBuilder;
import com.renrolix.hypervibe2.dialogs.TitledProgressDialog;
import com.renrolix.hypervibe2.network.ApiErrorListener;
import com.renrolix.hypervibe2.network.ApiResponseListener;
import com.renrolix.hypervibe2.network.WebService;
import com.renrolix.hypervibe2.network.requests.RestorePurchasesRequest;
import com.renrolix.hypervibe2.network.responses.EmptyResponse;
import com.renrolix.hypervibe2.utils.ConfigurationConstants;
import com.renrolix.hypervibe2.utils.HideMenuUtils;
import com.renrolix.hypervibe2.utils.TextValidator;
import com.renrolix.hypervibe2.utils.billing.IabHelper;
import com.renrolix.hypervibe2.utils.billing.IabResult;
import com.renrolix.hypervibe2.utils.billing.Inventory;
import com.renrolix.hypervibe2.utils.billing.PurchaseHelper;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.CheckedChange;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_settings)
public class SettingsFragment extends BaseFragment {

    @ViewById(R.id.bluetoothSettingsLayout)
    protected LinearLayout bluetoothSettingsLayout;

    @ViewById(R.id.downloadViaWifiOnlyLayout)
    protected LinearLayout downloadViaWifiOnlyLayout;

    @ViewById(R.id.downloadViaWifiOnlySwitch)
    protected SwitchCompat downloadSwitch;

    @ViewById(R.id.menuRestrictionLayout)
    protected View menuRestrictionView;

    @ViewById(R.id.menuRestrictionSwitch)
    protected SwitchCompat restrictionSwitch;

    @ViewById(R.id.languageTextView)
    protected TextView languageTextView;

    @ViewById(R.id.restorePurchases)
    protected LinearLayout restorePurchasesLayout;

    /**
     * True when the next restriction-switch change comes from code and must skip the password
     * dialog; the switch listener clears it on that change.
     */
    private boolean isMenuRestrictionSwitchCheckedProgrammatically;
    /**
     * Created and shown at the start of each restore, hidden on the early error paths, and
     * otherwise handed to the web request call and its error listener.
     */
    private TitledProgressDialog restorePd;

    public interface MenuRestrictionListener {
        void onRestrictionStateChanged(boolean isRestricted);
    }

    private MenuRestrictionListener restrictionListener;

    /**
     * Returns this so the setter can be chained; with no listener set, restriction changes only
     * update the views.
     */
    public SettingsFragment setRestrictionListener(MenuRestrictionListener restrictionListener) {
        this.restrictionListener = restrictionListener;
        return this;
    }

    @AfterViews
    protected void init() {
        initViews();
        // Runs after initViews, which reads the same pref. Restoring the switch position alone
        // hides nothing, so the rows are hidden here when restriction is already on.
        checkMenuRestrictionFirstTime();
        updateLanguageInfo();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The view field stays null if views were never bound, so the HideMenuUtils check is
        // reapplied only when the row exists.
        if (menuRestrictionView != null) {
            menuRestrictionView.setVisibility(new HideMenuUtils().hideMenuRestriction() ? View.GONE : View.VISIBLE);
        }
    }

    private void initViews() {
        downloadSwitch.setChecked(prefs.isDownloadViaWifiOnly());

        // The flag takes the value the switch is about to get. If setChecked(true) changes the
        // switch state, the listener fires, clears the flag and skips the dialog.
        // setChecked(false) on an unchecked switch fires nothing, so the flag stays false.
        isMenuRestrictionSwitchCheckedProgrammatically = prefs.isMenuRestricted();
        restrictionSwitch.setChecked(prefs.isMenuRestricted());

        menuRestrictionView.setVisibility(new HideMenuUtils().hideMenuRestriction() ? View.GONE : View.VISIBLE);
    }

    private void checkMenuRestrictionFirstTime() {
        if (prefs.isMenuRestricted()) {
            updateMenuRestriction(true);
        }
    }

    private void updateLanguageInfo() {
        Locale locale = getResources().getConfiguration().locale;
        String languageCode = locale.getLanguage();

        Locale localeDisplayedToUser;

        // Example: a device language code missing from availableLanguagesCodes() makes the label
        // show the default locale's language name instead of the device's.
        if (Arrays.asList(ConfigurationConstants.LocaleManager.availableLanguagesCodes()).contains(languageCode)) {
            localeDisplayedToUser = locale;
        } else {
            localeDisplayedToUser = ConfigurationConstants.LocaleManager.defaultLocale();
        }

        languageTextView.setText(localeDisplayedToUser.getDisplayLanguage());
    }

    private void updateMenuRestriction(boolean restricted) {
        View[] restrictedItems = new View[]{
                bluetoothSettingsLayout,
                downloadViaWifiOnlyLayout,
                restorePurchasesLayout
        };

        for (View item : restrictedItems) {
            // Restricted hides every row in the array and unrestricted shows them all again; the
            // same boolean is then passed on to the listener.
            item.setVisibility(restricted ? View.GONE : View.VISIBLE);
        }

        if (restrictionListener != null) {
            restrictionListener.onRestrictionStateChanged(restricted);
        }
    }

    @Click(R.id.bluetoothSettingsLayout)
    protected void openBluetoothSettings() {
        BluetoothSettingsActivity_.intent(this).start();
    }

    @Click(R.id.downloadViaWifiOnlyLayout)
    protected void toggleSwitch() {
        downloadSwitch.toggle();
    }

    @Click(R.id.menuRestrictionLayout)
    protected void toggleRestriction() {
        restrictionSwitch.toggle();
    }

    @Click(R.id.languageLayout)
    protected void selectLanguage() {
        // The index chosen in the dialog is used directly on this array, so availableLocales() and
        // availableLanguagesForDisplay() must list languages in the same order.
        final Locale[] locales = ConfigurationConstants.LocaleManager.availableLocales();

        new BaseDialogBuilder(getActivity())
                .setTitle(R.string.alert_message_select_language)
                .setNegativeButton(R.string.alert_btn_cancel, null)
                .setItems(ConfigurationConstants.LocaleManager.availableLanguagesForDisplay(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateLocale(locales[which]);
                    }
                }).show();
    }

    protected void updateLocale(Locale locale) {
        // The locale is stored and applied app-wide first, then the activity is recreated so its
        // views reload resources for the new locale.
        prefs.setLocale(locale);
        App.getInstance().setLocale(locale);
        getActivity().recreate();
    }

    @Click(R.id.restorePurchases)
    protected void onRestorePurchasesClick() {
        // Restoring needs a logged-in user; without a token only the login prompt is shown and no
        // billing call is made.
        if (prefs.getUserToken() == null) {
            new LoginDialogBuilder(getActivity(), R.string.error_logged_off_restore_purchases).show();
        } else {
            restorePd = new TitledProgressDialog(getActivity(), R.string.progress_dialog_message_restoring_purchases);
            restorePd.show();

            PurchaseHelper.getInstance().getIabHelperAsync(getActivity(), new PurchaseHelper.IabCallback() {
                @Override
                public void onReady(IabHelper helper) {
                    helper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                            // Every owned SKU in the queried inventory is passed on to the server
                            // restore step.
                            restorePurchases(inv.getAllOwnedSkus());
                        }
                    });
                }

                @Override
                public void onError(String error) {
                    // The progress dialog is hidden here because no web request starts that could
                    // end it.
                    restorePd.hide();
                    new ErrorDialogBuilder(getActivity(), error).show();
                }
            });
        }
    }

    private void restorePurchases(final List<String> skus) {
        // An empty owned list ends the flow here with an error dialog and no server request.
        if (skus.size() == 0) {
            restorePd.hide();
            new ErrorDialogBuilder(getActivity(), R.string.error_nothing_to_restore).show();
        } else {
            final RestorePurchasesRequest request = new RestorePurchasesRequest(skus);

            WebService.restorePurchases(request, new ApiResponseListener<EmptyResponse>() {
                        @Override
                        protected void onSuccess(EmptyResponse response) {
                            // The count is passed twice, once to pick the plural form and once as
                            // the format argument; three SKUs gives getQuantityString(..., 3, 3).
                            new ErrorDialogBuilder(getActivity(), getActivity().getResources().getQuantityString(R.plurals.purchases_restored, skus.size(), skus.size())).show();
                        }
                    },
                    new ApiErrorListener(restorePd, getActivity()),
                    restorePd);
        }
    }

    @CheckedChange(R.id.downloadViaWifiOnlySwitch)
    protected void onDownloadViaWifiOnlyChanged(boolean checked) {
        prefs.setDownloadViaWifiOnly(checked);
    }

    @CheckedChange(R.id.menuRestrictionSwitch)
    protected void onRestrictionChanged(final boolean setRestricted) {
        // A change made by code only consumes the flag and does nothing else.
        if (isMenuRestrictionSwitchCheckedProgrammatically) {
            isMenuRestrictionSwitchCheckedProgrammatically = false;
        } else {
            final int dialogPadding = getResources().getDimensionPixelSize(R.dimen.dialog_horizontal_margin);

            final LinearLayout dialogLayout = new LinearLayout(getActivity());
            dialogLayout.setOrientation(LinearLayout.VERTICAL);

            final TextInputLayout passwordInputLayout = new TextInputLayout(getActivity());
            final EditText passwordInput = new EditText(getActivity());
            // Each password field accepts at most 10 characters.
            passwordInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
            passwordInput.setSingleLine();
            passwordInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            passwordInputLayout.addView(passwordInput);

            passwordInputLayout.setError(null);
            passwordInputLayout.setHint(getString(R.string.hint_password));

            dialogLayout.addView(passwordInputLayout);

            final TextInputLayout confirmInputLayout = new TextInputLayout(getActivity());
            final EditText confirmInput = new EditText(getActivity());
            confirmInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
            confirmInput.setSingleLine();
            confirmInput.setImeOptions(EditorInfo.IME_ACTION_DONE);

            confirmInputLayout.addView(confirmInput);
            confirmInputLayout.setError(null);
            confirmInputLayout.setHint(getString(R.string.hint_confirm_password));

            // The confirm field is added only when turning restriction on; turning it off asks
            // once for the existing password.
            if (setRestricted) {
                dialogLayout.addView(confirmInputLayout);
            }

            // The dialog is not cancelable, so it closes only through Cancel, which flips the
            // switch back, or through a valid OK. Any other way out would leave the switch in a
            // state that prefs do not hold.
            AlertDialog.Builder db = new BaseDialogBuilder(getActivity())
                    .setMessage(getString(R.string.label_enter_a_password))
                    .setView(dialogLayout, dialogPadding, 0, dialogPadding, 0)
                    .setNegativeButton(R.string.alert_btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The flag is set before toggling back, so the reverting change skips
                            // the dialog and the switch again matches the unchanged prefs.
                            isMenuRestrictionSwitchCheckedProgrammatically = true;
                            restrictionSwitch.toggle();
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(false)
                    .setPositiveButton(R.string.alert_btn_ok, null);

            final AlertDialog dialog = db.create();
            dialog.show();

            // The OK listener is attached after show() because the button exists only then. A
            // listener set directly on the button lets the dialog stay open when validation fails,
            // instead of closing on every press.
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

            if (setRestricted) {
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both fields must pass validation and the confirm text must match the
                        // password. Only then is the password stored, the restriction saved and
                        // the rows hidden.
                        if (TextValidator.validatePassword(passwordInputLayout)
                                && TextValidator.validateConfirmPassword(confirmInputLayout, passwordInput.getText().toString())) {
                            prefs.setMenuPassword(passwordInput.getText().toString());
                            prefs.setMenuRestricted(true);
                            dialog.dismiss();
                            updateMenuRestriction(true);
                        }
                    }
                });
            } else {
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The entered text is checked against the stored menu password. On a match
                        // the password is cleared, the restriction is saved as off and the rows
                        // are shown again.
                        if (TextValidator.validateConfirmPassword(passwordInputLayout, prefs.getMenuPassword())) {
                            prefs.setMenuPassword(null);
                            prefs.setMenuRestricted(false);
                            dialog.dismiss();
                            updateMenuRestriction(false);
                        }
                    }
                });
            }
        }
    }
}
