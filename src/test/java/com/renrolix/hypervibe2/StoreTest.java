/*
 * Drives the store screens end to end against the test server (the inherited server field) and
 * IabHelper's test switches for billing. Each test first logs in a fresh account. The helpers then
 * walk the UI: openCategory goes from the main screen's drawer to a category's program list, tab
 * selects a model tab and waits for its rows, and rows reads each row as its title plus its
 * price-button text. Each purchase is checked twice: on the button's label and enabled state, and
 * on the server's record for this account's email and the program id.
 */
package com.renrolix.hypervibe2;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.*;

import com.renrolix.hypervibe2.activitites.*;
import com.renrolix.hypervibe2.adapters.recyclerView.StoreProgramsAdapter;
import com.renrolix.hypervibe2.app.App;
import com.renrolix.hypervibe2.model.database.Category;
import com.renrolix.hypervibe2.utils.billing.IabHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class StoreTest extends AppTestCase {

    /**
     * Unique for each run of logIn through the nanoTime suffix, so each test buys as a new
     * account; buy and the restore test look up server purchases by it.
     */
    private String email;

    @Before
    public void logIn() {
        email = "buyer" + System.nanoTime() + "@example.com";
        // addUser's result becomes the user token, so the app's requests act as this account from
        // the first screen on.
        App.getPrefs().setUserToken(server.addUser("Bob", email, "secret1"));
    }

    /**
     * Chooses between exactly two categories: it waits for the list to hold 2 and takes position 0
     * if the first title matches, else 1, so any other title opens the second category.
     */
    private static StoreProgramsActivity_ openCategory(String title) {
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        ((NavigationView) main.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.drawer_store, 0);
        ListView list = main.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 2);
        int position = title.equals(((Category) list.getAdapter().getItem(0)).getTitle()) ? 0 : 1;
        list.performItemClick(null, position, 0);
        // Under Robolectric the click only records the intent; after checking its target, the test
        // builds the store activity from that intent itself.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(StoreProgramsActivity_.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(StoreProgramsActivity_.class, intent).setup().get();
    }

    private static RecyclerView tab(StoreProgramsActivity_ store, int tab) {
        ((TabLayout) store.findViewById(R.id.tabLayout)).getTabAt(tab).select();
        View[] page = new View[1];
        // The page's view and its list fill in later, so the wait both captures the view in
        // page[0] (an array, so the lambda can assign it) and requires at least one laid-out row.
        waitFor(() -> (page[0] = ((FragmentPagerAdapter) ((ViewPager) store.findViewById(R.id.viewPager)).getAdapter())
                .getItem(tab).getView()) != null && ((RecyclerView) page[0].findViewById(R.id.recyclerView)).getChildCount() > 0);
        return page[0].findViewById(R.id.recyclerView);
    }

    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        // Reads only the rows the RecyclerView has laid out as children, not all of the adapter's
        // data.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(text(list.getChildAt(i), R.id.title) + " " + text(list.getChildAt(i), R.id.priceBtn));
        }
        return rows;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void categoryHasOneTabPerModelRowsOpenInfoAndPriceButtonsBuy() {
        StoreProgramsActivity_ store = openCategory("Advanced");
        TabLayout tabs = store.findViewById(R.id.tabLayout);
        String[] models = {"G10", "G10V2", "G14", "G14V2", "G25"};
        assertEquals(models.length, tabs.getTabCount());
        for (int i = 0; i < models.length; i++) {
            assertEquals(models[i], tabs.getTabAt(i).getText().toString());
            RecyclerView list = tab(store, i);
            assertEquals(List.of("Power " + IabHelper.PRICE), rows(list));
            // The product id is built from the lowercased model: G10V2 gives sku.power.g10v2.
            assertEquals("sku.power." + models[i].toLowerCase(),
                    ((StoreProgramsAdapter) list.getAdapter()).getItem(0).getGoogleProductId());
        }

        // a row opens the program's info with its own price button
        tab(store, 4).getChildAt(0).performClick();
        // The info screen is started for a result; the same intent is used below to hand that
        // result back to the store.
        Intent intent = shadowOf(store).getNextStartedActivityForResult().intent;
        assertEquals(ProgramInfoActivity_.class.getName(), intent.getComponent().getClassName());
        ProgramInfoActivity_ info = Robolectric.buildActivity(ProgramInfoActivity_.class, intent).setup().get();
        View screen = info.getWindow().getDecorView();
        assertEquals("Power", info.getTitle().toString());
        assertEquals(info.getString(R.string.label_level_advanced), text(screen, R.id.level));
        assertEquals(info.getResources().getQuantityString(R.plurals.exercises, 2, 2), text(screen, R.id.exercises));
        assertEquals(info.getResources().getQuantityString(R.plurals.minutes, 2, 2), text(screen, R.id.duration));
        assertEquals("Hard work at the model's top frequency.", text(screen, R.id.description));
        // 113 is Power on the G25 tab (tab 4) and 111 is Power on G10 (tab 0), the ids under which
        // the server records purchases.
        buy(info.findViewById(R.id.priceBtn), 113);
        // back in the store, the row reads Purchased
        waitFor(() -> shadowOf(info).getResultCode() == Activity.RESULT_OK);
        info.finish();
        // The two activities were built separately, so the info screen's result code and intent
        // are passed to the store by hand.
        shadowOf(store).receiveResult(intent, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        String purchased = App.getInstance().getString(R.string.label_purchased);
        waitFor(() -> rows(tab(store, 4)).equals(List.of("Power " + purchased)));
        // Buying Power on G25 leaves the G10 Power row unpaid, so it goes through the same
        // unpaid-then-paid flow.
        buy(tab(store, 0).getChildAt(0).findViewById(R.id.priceBtn), 111);
    }

    /** Presses the price button unpaid (the stand-in ends the flow unpaid), then paid. */
    private void buy(Button price, long programId) {
        IabHelper.setPaidForTests(false);
        price.performClick();
        // Idling the main looper runs the posted billing flow, so the button text is settled
        // before the asserts read it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IabHelper.PRICE, price.getText().toString());
        assertFalse(server.isPurchased(email, programId));
        IabHelper.setPaidForTests(true);
        price.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(App.getInstance().getString(R.string.label_purchased), price.getText().toString());
        assertFalse(price.isEnabled());
        // The server's record can arrive after the label changes, so it is polled rather than
        // asserted once.
        waitFor(() -> server.isPurchased(email, programId));
    }

    @Test
    public void programOwnedByAnotherAccountIsOfferedForRestore() {
        // Billing reports both G10 SKUs as owned while this new account has bought neither on the
        // server, so their rows offer restore.
        IabHelper.setPaidForTests(true, "sku.power.g10", "sku.relax.g10");
        String restore = App.getInstance().getString(R.string.label_restore);
        String purchased = App.getInstance().getString(R.string.label_purchased);
        Button button = tab(openCategory("Advanced"), 0).getChildAt(0).findViewById(R.id.priceBtn);
        assertEquals(restore, button.getText().toString());
        button.performClick();
        waitFor(() -> server.isPurchased(email, 111) && purchased.equals(button.getText().toString()));

        // owned and bought by this account: purchased, not offered for restore
        assertEquals(List.of("Power " + purchased), rows(tab(openCategory("Advanced"), 0)));
        StoreProgramsActivity_ recovery = openCategory("Recovery");
        // sku.relax.g10 is owned in billing but not restored by this account, so this row still
        // offers restore.
        assertEquals(List.of("Relax " + restore), rows(tab(recovery, 0)));
        // a program without a product has no details in the store and is left out
        assertEquals(List.of("Relax " + IabHelper.PRICE), rows(tab(recovery, 4)));
    }
}
