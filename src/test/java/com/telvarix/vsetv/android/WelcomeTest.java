/*
 * Robolectric tests of the welcome screen against the local TvServer. They cover the package list
 * built from the first download, the list surviving recreation, the error dialog for a failing or
 * absent server, and what choosing a package stores. Lists, images and dialogs arrive from
 * background work, so several checks poll through AppFixture.waitFor. The error test restores the
 * static TvServer.failing flag and the server in a finally block so later tests find a working
 * server.
 */
package com.telvarix.vsetv.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvarix.vsetv.stub.TvServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
    /** First start: the splash advances per row, the packages are listed with images, logos are kept. */
    @Test
    public void firstStartListsPackagesBehindSplash() throws Exception {
        // The list checks below do not wait, so they rely on welcome() returning with the packages
        // already loaded.
        WellcomeActivity activity = AppFixture.welcome();
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash instanceof SplashDialog);
        // The splash has been created but is already closed; its bar keeps the value it reached.
        assertFalse(splash.isShowing());
        assertEquals(9, ((ProgressBar) splash.findViewById(R.id.progressBar1)).getProgress());
        ExpandableListView list = activity.getExpandableListView();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // There are two groups; group 1 is titled "Satellite" and group 0 holds two packages.
        assertEquals(2, adapter.getGroupCount());
        assertEquals("Satellite", ((TextView) adapter.getGroupView(1, true, null, list)).getText().toString());
        assertEquals(2, adapter.getChildrenCount(0));
        ImageView[] images = new ImageView[3];
        String[] names = {"Basic", "Family", "Satellite Max"};
        for (int i = 0; i < 3; i++) {
            // i/2 picks the group and i%2 the child, so i = 0, 1, 2 gives (0,0), (0,1) and (1,0),
            // i.e. "Basic", "Family" and "Satellite Max".
            View row = adapter.getChildView(i / 2, i % 2, false, null, list);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.grp_child)).getText().toString());
            images[i] = row.findViewById(R.id.imagePkg);
        }
        // Package images load in the background, so the test polls until each of the three
        // ImageViews holds a bitmap.
        AppFixture.waitFor(() -> images[0].getDrawable() instanceof BitmapDrawable
                && images[1].getDrawable() instanceof BitmapDrawable && images[2].getDrawable() instanceof BitmapDrawable);
        // ChannelImages must return a logo for channel 1 once the start is done.
        assertNotNull(ChannelImages.loadChannelLogo(AppFixture.app(), 1));
    }

    /** A welcome screen recreated, as on rotation, while its download runs still lists the packages. */
    @Test
    public void recreatedWelcomeListsPackages() throws Exception {
        // Resets the static flag in case an earlier test left the server answering every request
        // with 500.
        TvServer.failing = false;
        TvServer.start();
        // recreate() follows setup at once, while the download started by the first instance is
        // still running.
        WellcomeActivity activity = Robolectric.buildActivity(WellcomeActivity.class).setup().recreate().get();
        ExpandableListView list = activity.getExpandableListView();
        // Passes only once the recreated activity's list shows both groups.
        AppFixture.waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 2);
    }

    /** A server error or an unreachable server shows the network error, whose dismissal closes the screen. */
    @Test
    public void networkErrorClosesWelcome() throws Exception {
        TvServer.start();
        for (int unreachable = 0; unreachable < 2; unreachable++) {
            // First pass: the server runs but answers every request with 500; second pass: nothing
            // listens on the port.
            TvServer.failing = unreachable == 0;
            if (unreachable == 1) {
                // start() returns the running instance, or makes one; stop() shuts it and clears
                // the singleton, so the port is left closed.
                TvServer.start().stop();
            }
            try {
                WellcomeActivity activity = Robolectric.buildActivity(WellcomeActivity.class).setup().get();
                // A one-element array lets the polling lambda hand the dialog out, since a
                // captured local must stay effectively final.
                AlertDialog[] error = new AlertDialog[1];
                AppFixture.waitFor(() -> (error[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && error[0].isShowing());
                assertEquals(activity.getString(R.string.network_error_title), shadowOf(error[0]).getTitle().toString());
                // The screen stays open while the error is shown; only the button closes it.
                assertFalse(activity.isFinishing());
                error[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                AppFixture.waitFor(activity::isFinishing);
                // Clearing the shadow's record keeps the second pass from matching the dialog of
                // the first.
                ShadowAlertDialog.reset();
            } finally {
                // Restores a normal running server even if an assertion failed, so later tests can
                // download.
                TvServer.failing = false;
                TvServer.start();
            }
        }
    }

    /** Choosing a package replaces the favourites with its own, loads its programmes and stores the time. */
    @Test
    public void choosingPackageReplacesFavouritesAndLoadsProgrammes() throws Exception {
        // Favourites 3 and 6 exist before the choice so the test can see them replaced.
        AppFixture.db().execSQL("insert into favorites (_id) values (3), (6)");
        long before = System.currentTimeMillis();
        WellcomeActivity activity = AppFixture.choosePackage(0, 1);
        // The chosen package is stored as id 2.
        assertEquals(2L, AppFixture.prefs().getLong("currentPackageId", -1));
        long updated = AppFixture.prefs().getLong("last_update", -1);
        // The stored update time must fall within the test's own run.
        assertTrue(updated >= before && updated <= System.currentTimeMillis());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(tab_activity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The ordered subquery fixes the order group_concat joins in; the result shows that the
        // old favourites 3 and 6 are gone and only 5 remains.
        assertEquals("5", AppFixture.db().compileStatement(
                "select group_concat(_id) from (select _id from favorites order by _id)").simpleQueryForString());
        // Programmes were loaded for channels 1, 2 and 5; distinct counts each channel once
        // however many programmes it has.
        assertEquals("1,2,5", AppFixture.db().compileStatement(
                "select group_concat(channel) from (select distinct channel from programs order by channel)").simpleQueryForString());
    }
}
