/*
 * Tests the Now tab, which lists favourite channels as groups with their current and next
 * programmes. Several static helpers (`text`, `logo`, `click`, `schedule` and the HHMM formatter)
 * are also used by MyTvAndSearchTest. STORED writes times in the database's UTC text form, so
 * inserted rows and SQL comparisons use the same format as the fixture.
 */
package com.telvarix.vsetv.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class NowTest {
    static final DateTimeFormatter HHMM = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault());
    /**
     * Matches the stored "YYYY-MM-DDTHH:MM" text in UTC, so formatted instants can be compared
     * with stored times as strings.
     */
    private static final DateTimeFormatter STORED = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm").withZone(ZoneOffset.UTC);

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Null-checking the result also checks the drawable type: a non-bitmap drawable fails the cast
     * and a missing one throws on getBitmap.
     */
    static Object logo(View view) {
        return ((BitmapDrawable) ((ImageView) view.findViewById(R.id.channel_icon)).getDrawable()).getBitmap();
    }

    /**
     * A negative child index selects the group row itself. The packed position is turned into a
     * flat list position before the click. Returns the next activity the application started, or
     * null if the click started none.
     */
    static Intent click(ExpandableListView list, int group, int child) {
        list.performItemClick(null, list.getFlatListPosition(child < 0 ? ExpandableListView.getPackedPositionForGroup(group)
                : ExpandableListView.getPackedPositionForChild(group, child)), 0);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Inserts a schedule whose _id is the programme id as text, under the schedule URI with that
     * id appended.
     */
    static void schedule(long id) {
        ContentValues values = new ContentValues();
        values.put("_id", String.valueOf(id));
        AppFixture.app().getContentResolver().insert(Uri.withAppendedPath(ProgramProvider.SCHEDULE_URI, String.valueOf(id)), values);
    }

    /** Now: favourites in sort order with their next programmes; taps open the channel and the programme. */
    @Test
    public void listsFavouritesWithNextProgrammes() throws Exception {
        shadowOf(AppFixture.basicPackage()).getNextStartedActivity();
        // Sort order puts channel 2 before channel 1, so "Russia One" is group 0 and "First" is
        // group 1.
        AppFixture.db().execSQL("insert into sort_order (channel) values (2), (1)");
        // The first channel 1 programme that has not yet stopped, found by comparing its stop with
        // the current time in stored form; it is scheduled so its row gets the reminder mark.
        Cursor c = AppFixture.db().rawQuery("select _id from programs where channel = 1 and stop > ? order by start",
                new String[]{STORED.format(Instant.now())});
        c.moveToFirst();
        long onAirId = c.getLong(0);
        schedule(onAirId);
        NowActivity activity = AppFixture.stopAndRestart(Robolectric.buildActivity(NowActivity.class).setup());
        ExpandableListView list = activity.getExpandableListView();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals("Russia One", text(adapter.getGroupView(0, true, null, list), R.id.row_name));
        View first = adapter.getGroupView(1, true, null, list);
        assertEquals("First", text(first, R.id.row_name));
        assertNotNull(logo(first));
        // Each channel shows its current programme and the next two.
        assertEquals(3, adapter.getChildrenCount(1));
        View onAir = adapter.getChildView(1, 0, false, null, list);
        // The displayed start time is decoded from the id, as in MyTvAndSearchTest.
        assertEquals(HHMM.format(Instant.ofEpochSecond(onAirId / 1000 * 60)), text(onAir, R.id.prog_time));
        assertTrue(text(onAir, R.id.timediff).matches("On air for \\d+ min"));
        assertNotNull(((ImageView) onAir.findViewById(R.id.imageCategory)).getDrawable());
        // Only the scheduled programme has a left compound drawable; the next row, which is not
        // scheduled, has none.
        assertNotNull(((TextView) onAir.findViewById(R.id.grp_child)).getCompoundDrawables()[0]);
        assertNull(((TextView) adapter.getChildView(1, 1, false, null, list).findViewById(R.id.grp_child)).getCompoundDrawables()[0]);

        Intent intent = click(list, 0, -1);
        assertEquals(CP_Activity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2L, intent.getLongExtra("EXTRA_CHANNEL_ID", 0));
        intent = click(list, 1, 0);
        assertEquals(DetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(onAirId, intent.getLongExtra("EXTRA_PROG_ID", 0));
    }

    /** Now: minutes to start, the "please update" row opening the menu, and the category filter over the next three. */
    @Test
    public void timesFilterAndPleaseUpdate() throws Exception {
        shadowOf(AppFixture.basicPackage()).getNextStartedActivity();
        // Favourites become channels 5 and 6. Only channel 6 gets programmes below, so channel 5
        // shows the update row.
        AppFixture.db().execSQL("delete from favorites");
        AppFixture.db().execSQL("insert into favorites (_id) values (5), (6)");
        // Whole minutes keep the stored start and stop times exactly on the offsets below.
        Instant now = Instant.now().truncatedTo(ChronoUnit.MINUTES);
        // Four back-to-back programmes on channel 6, each stopping where the next starts: P0 news
        // from 25 minutes ago to 30, P1 kids 30 to 90, P2 film 90 to 200, and P3 sport 200 to 300.
        String[] categories = {"news", "kids", "film", "sport"};
        long[] minutes = {-25, 30, 90, 200, 300};
        for (int i = 0; i < 4; i++) {
            AppFixture.db().execSQL("insert into programs (_id, name, channel, category, start, stop) values (?, ?, 6, ?, ?, ?)",
                    new Object[]{i + 1, "P" + i, categories[i], STORED.format(now.plusSeconds(minutes[i] * 60)),
                            STORED.format(now.plusSeconds(minutes[i + 1] * 60))});
        }
        NowActivity activity = Robolectric.buildActivity(NowActivity.class).setup().get();
        ExpandableListView list = activity.getExpandableListView();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Group order is not fixed here, so the index of channel 6 is taken from the group ids.
        int six = adapter.getGroupId(0) == 6 ? 0 : 1;
        assertEquals(3, adapter.getChildrenCount(six));
        // The on-air time may be 25 or 26 minutes, depending on how far the current minute has run
        // and on rounding.
        assertTrue(text(adapter.getChildView(six, 0, false, null, list), R.id.timediff).matches("On air for 2[56] min"));
        assertTrue(text(adapter.getChildView(six, 1, false, null, list), R.id.timediff).matches("Starts in (2[89]|30) min"));
        // P2 starts 90 minutes ahead, which is shown as over an hour rather than a minute count.
        assertEquals("Starts in over an hour", text(adapter.getChildView(six, 2, true, null, list), R.id.timediff));
        assertEquals("No programmes: please update", text(adapter.getChildView(1 - six, 0, true, null, list), R.id.grp_child));
        // The update row starts no activity. After the looper runs, the newest window holds
        // exactly one "Update" view.
        assertNull(click(list, 1 - six, 0));
        shadowOf(Looper.getMainLooper()).idle();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        ArrayList<View> found = new ArrayList<>();
        windows.get(windows.size() - 1).findViewsWithText(found, "Update", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());

        TextView filter = activity.findViewById(R.id.b_filter);
        filter.performClick();
        // Item 3 matches none of the listed programmes, so every group drops out.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());
        filter.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        // The filter installs a new adapter, so it is read from the list again.
        adapter = list.getExpandableListAdapter();
        assertEquals(1, adapter.getGroupCount());
        assertEquals(1, adapter.getChildrenCount(0));
        // With item 5 only P1, the kids programme, is left, so only channel 6 remains.
        assertEquals("P1", text(adapter.getChildView(0, 0, true, null, list), R.id.grp_child));
    }
}
