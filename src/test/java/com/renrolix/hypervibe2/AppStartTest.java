/*
 * Checks what a fresh start shows: the running application is the generated App_ with its database
 * helper ready, and the main screen opens on the home section with its drawer, the programs button
 * and a dialog asking whether to connect.
 */
package com.renrolix.hypervibe2;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.renrolix.hypervibe2.activitites.MainActivity_;
import com.renrolix.hypervibe2.app.App;
import com.renrolix.hypervibe2.app.App_;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class AppStartTest extends AppTestCase {

    @Test
    public void startsOnHomeWithDrawerAndOffersToConnect() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App_);
        assertNotNull(App.getDbHelper());

        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();

        assertEquals(activity.getString(R.string.label_drawer_home), activity.getTitle().toString());
        DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
        assertNotNull(drawer);
        assertTrue(activity.findViewById(R.id.programsBtn).isShown());
        // ShadowDialog only reports the last dialog shown, so this works only if the connect
        // question is the last dialog raised during setup.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        TextView message = prompt.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.error_would_you_like_to_connect), message.getText().toString());
    }
}
