/*
 * Robolectric tests of the favourites sort screen. One helper opens the screen and drags its first
 * row onto its second. Another reads the favourite channel names back through the content
 * provider. With these, each test can compare the shown row order and the stored order after save,
 * or after confirming on back.
 */
package com.telvarix.vsetv.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SortChannelsTest {
    static SortChannelsActivity dragFirstOntoSecond() {
        SortChannelsActivity activity = Robolectric.buildActivity(SortChannelsActivity.class).setup().get();
        // Runs the work queued on the main thread so the list has its rows before getChildAt reads
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.getListView();
        for (int i = 0; i < 2; i++) {
            View row = list.getChildAt(i);
            // Row 0 gets the press and row 1 the release, with no move event in between; each
            // event is aimed at the centre of its row, e.g. a row with top 40 and height 60 is hit
            // at y 70.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP;
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f, 0));
        }
        // Runs anything the drop queued on the main thread so callers see the reordered list.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static String favourites() {
        // Only rows whose "f._id" is set are read, and column 1 of each is taken as the name, in
        // the order the provider returns them.
        Cursor c = AppFixture.app().getContentResolver().query(ChannelProvider.CONTENT_URI, null, "f._id is not null", null, null);
        StringBuilder names = new StringBuilder();
        while (c.moveToNext()) {
            // Each name ends with ';', so two favourites give "Russia One;First;" and no
            // favourites give an empty string.
            names.append(c.getString(1)).append(';');
        }
        c.close();
        return names.toString();
    }

    /** Job 4: the sort menu item opens the sort screen; a drag reorders and save stores the order. */
    @Test
    public void dragAndSaveReordersFavourites() throws Exception {
        AppFixture.basicPackage();
        NowActivity now = Robolectric.buildActivity(NowActivity.class).setup().get();
        RoboMenu menu = new RoboMenu(now);
        now.onCreateOptionsMenu(menu);
        menu.findMenuItem(now.getString(R.string.sort_fav)).click();
        // Only the started intent is checked here; the sort screen under test is built afresh by
        // dragFirstOntoSecond.
        assertEquals(SortChannelsActivity.class.getName(), shadowOf(now).getNextStartedActivity().getComponent().getClassName());
        SortChannelsActivity activity = dragFirstOntoSecond();
        // After the drag, the row that was second is now on top.
        assertEquals("Russia One", NowTest.text(activity.getListView().getChildAt(0), R.id.program_name));
        activity.findViewById(R.id.save_button).performClick();
        assertTrue(activity.isFinishing());
        assertEquals("Russia One;First;", favourites());
    }

    /** Job 4: back without changes finishes; with changes it asks and "yes" saves. */
    @Test
    public void backAsksOnlyWithUnsavedChanges() throws Exception {
        AppFixture.basicPackage();
        SortChannelsActivity unchanged = Robolectric.buildActivity(SortChannelsActivity.class).setup().get();
        unchanged.onBackPressed();
        assertTrue(unchanged.isFinishing());
        // No dialog may appear when nothing was moved.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        SortChannelsActivity changed = dragFirstOntoSecond();
        changed.onBackPressed();
        // With a change pending, back keeps the screen open and shows the question instead of
        // finishing.
        assertFalse(changed.isFinishing());
        ChannelScreenTest.clickPositive(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(changed.isFinishing());
        assertEquals("Russia One;First;", favourites());
    }
}
