/*
 * Exercises the settings screen of the main activity under Robolectric: restoring purchases, the
 * Wi-Fi-only download switch, the password-protected menu restriction and the language choice.
 * Settings are opened from the navigation drawer, and each click idles the main looper so dialogs
 * and preference writes are done before the checks. Dialog checks go through the latest shown
 * AlertDialog. Calling openSettings() again on a new activity checks what the preferences kept.
 */
package com.renrolix.hypervibe2;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.*;
import android.widget.TextView;

import com.renrolix.hypervibe2.activitites.MainActivity_;
import com.renrolix.hypervibe2.app.App;
import com.renrolix.hypervibe2.utils.billing.IabHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestCase {

    /**
     * Selects the drawer's settings item and idles the main looper; settings show in the same
     * activity, which is returned.
     */
    private static MainActivity_ openSettings(ActivityController<MainActivity_> controller) {
        ((NavigationView) controller.get().findViewById(R.id.navigationView)).getMenu()
                .performIdentifierAction(R.id.drawer_settings, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static MainActivity_ openSettings() {
        // Builds and sets up a fresh main activity before opening its settings.
        return openSettings(Robolectric.buildActivity(MainActivity_.class).setup());
    }

    private static AlertDialog latest() {
        // Fails unless the latest dialog is still showing, then returns it as an AppCompat
        // AlertDialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(MainActivity_ main, int id) {
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void restorePurchasesNeedsLoginThenSendsOwnedSkus() {
        MainActivity_ main = openSettings();
        // Logged off, restore reports that log-in is needed.
        click(main, R.id.restorePurchases);
        assertEquals(main.getString(R.string.error_logged_off_restore_purchases), dialogMessage());

        String email = "restorer" + System.nanoTime() + "@example.com";
        App.getPrefs().setUserToken(server.addUser("Cid", email, "secret1"));
        // Logged in but with nothing paid, restore reports that there is nothing to restore.
        click(main, R.id.restorePurchases);
        assertEquals(main.getString(R.string.error_nothing_to_restore), dialogMessage());

        // With two SKUs marked as paid, the plural message for 2 appears once the server has
        // recorded them: programs 111 and 123 become purchased and 121 does not.
        IabHelper.setPaidForTests(true, "sku.power.g10", "sku.relax.g25");
        click(main, R.id.restorePurchases);
        String restored = main.getResources().getQuantityString(R.plurals.purchases_restored, 2, 2);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && restored.equals(dialogMessage()));
        assertTrue(server.isPurchased(email, 111) && server.isPurchased(email, 123));
        assertFalse(server.isPurchased(email, 121));
    }

    /** Types into the password dialog's fields, presses OK and returns each field's error ("" for none). */
    private static List<String> submit(AlertDialog dialog, String... texts) {
        // The dialog's custom view holds one form layout whose children are the TextInputLayout
        // fields, one per text.
        ViewGroup form = (ViewGroup) ((ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
        assertEquals(texts.length, form.getChildCount());
        for (int i = 0; i < texts.length; i++) {
            ((TextInputLayout) form.getChildAt(i)).getEditText().setText(texts[i]);
        }
        // OK on invalid input leaves the dialog open and sets errors on the fields, which are read
        // back next.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        List<String> errors = new ArrayList<>();
        for (int i = 0; i < texts.length; i++) {
            CharSequence error = ((TextInputLayout) form.getChildAt(i)).getError();
            errors.add(error == null ? "" : error.toString());
        }
        return errors;
    }

    private static void assertRestricted(MainActivity_ main, boolean restricted) {
        Menu drawer = ((NavigationView) main.findViewById(R.id.navigationView)).getMenu();
        // Restriction hides these three drawer items and sets the three settings rows below to
        // GONE.
        for (int id : new int[]{R.id.drawer_store, R.id.drawer_downloads, R.id.drawer_terms}) {
            assertEquals(!restricted, drawer.findItem(id).isVisible());
        }
        for (int id : new int[]{R.id.bluetoothSettingsLayout, R.id.downloadViaWifiOnlyLayout, R.id.restorePurchases}) {
            assertEquals(restricted ? View.GONE : View.VISIBLE, main.findViewById(id).getVisibility());
        }
        assertEquals(restricted, ((SwitchCompat) main.findViewById(R.id.menuRestrictionSwitch)).isChecked());
    }

    @Test
    public void wifiOnlyIsStoredAndMenuRestrictionNeedsANewPasswordTwiceAndThatPasswordToTurnOff() {
        MainActivity_ main = openSettings();
        // Wi-Fi-only downloads start on; tapping the row turns the preference off.
        assertTrue(((SwitchCompat) main.findViewById(R.id.downloadViaWifiOnlySwitch)).isChecked());
        click(main, R.id.downloadViaWifiOnlyLayout);
        assertFalse(App.getPrefs().isDownloadViaWifiOnly());

        click(main, R.id.menuRestrictionLayout);
        // Cancelling the password dialog leaves the restriction off.
        latest().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertRestricted(main, false);

        click(main, R.id.menuRestrictionLayout);
        AlertDialog dialog = latest();
        String mismatch = main.getString(R.string.label_passwords_do_not_match);
        // A five-character password gets the length error on the first field; the six-character
        // ones below pass that check.
        assertEquals(main.getString(R.string.label_password_length), submit(dialog, "12345", "12345").get(0));
        assertEquals(List.of("", mismatch), submit(dialog, "123456", "123457"));
        assertEquals(List.of("", main.getString(R.string.label_field_cant_be_empty)), submit(dialog, "123456", ""));
        assertTrue(dialog.isShowing());
        assertFalse(App.getPrefs().isMenuRestricted());
        // Only two matching six-character entries close the dialog and turn the restriction on.
        assertEquals(List.of("", ""), submit(dialog, "123456", "123456"));
        assertFalse(dialog.isShowing());
        assertRestricted(main, true);

        // both kept on a new start
        main = openSettings();
        assertRestricted(main, true);
        assertFalse(((SwitchCompat) main.findViewById(R.id.downloadViaWifiOnlySwitch)).isChecked());

        click(main, R.id.menuRestrictionLayout);
        dialog = latest();
        // Turning the restriction off asks for one field; a wrong password shows the mismatch
        // error and keeps the restriction.
        assertEquals(List.of(mismatch), submit(dialog, "654321"));
        assertTrue(App.getPrefs().isMenuRestricted());
        assertEquals(List.of(""), submit(dialog, "123456"));
        assertFalse(dialog.isShowing());
        assertRestricted(main, false);
        // The right password turns the restriction off and removes the stored password.
        assertNull(App.getPrefs().getMenuPassword());
    }

    @Test
    @Config(qualifiers = "fr")
    public void languageRowNamesTheLanguageAndChoosingOneAppliesItAndRecreates() {
        // The controller is kept so the recreated activity can be fetched from it later.
        ActivityController<MainActivity_> controller = Robolectric.buildActivity(MainActivity_.class).setup();
        MainActivity_ main = openSettings(controller);
        // French is not offered, so the row names the default language
        assertEquals(java.util.Locale.ENGLISH.getDisplayLanguage(), ((TextView) main.findViewById(R.id.languageTextView)).getText().toString());

        click(main, R.id.languageLayout);
        // Picks the first language in the dialog's list, which stores "en".
        latest().getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("en", App.getPrefs().getLocale().getLanguage());
        MainActivity_ recreated = controller.get();
        // Choosing a language recreates the activity: the controller now holds a new instance
        // running in English with the settings title.
        assertNotSame(main, recreated);
        assertEquals("en", recreated.getResources().getConfiguration().locale.getLanguage());
        assertEquals(recreated.getString(R.string.label_drawer_settings), recreated.getTitle().toString());
    }
}
