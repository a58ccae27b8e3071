/*
 * Tests the My TV tab and the programme search, which both list programmes grouped by broadcast
 * day. Programme ids encode the start minute and channel, and `id` builds them for scheduling.
 * `byBroadcastDay` decodes them to check every group header and time cell. Helpers from NowTest
 * perform the clicks and read row texts.
 */
package com.telvarix.vsetv.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CursorTreeAdapter;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MyTvAndSearchTest {
    /**
     * Group headers show the full weekday and a two-digit day in English.
     */
    private static final DateTimeFormatter HEADER = DateTimeFormatter.ofPattern("EEEE, dd", Locale.ENGLISH);

    /**
     * Builds a programme id as start minute since the epoch times 1000 plus the channel number.
     * Epoch second 600 on channel 3 gives 10*1000+3 = 10003, and 10003/1000*60 gets 600 back.
     * Decoding only works for channel numbers below 1000.
     */
    private static long id(LocalDate day, int hour, int channel) {
        return day.atTime(hour, 0).atZone(ZoneId.systemDefault()).toEpochSecond() / 60 * 1000 + channel;
    }

    /**
     * Walks every group and child, asserting that no group is empty and that each row's time cell
     * matches the start decoded from its id. It also asserts that the group header matches that
     * start's broadcast day. Returns "HH:mm name," for all rows in display order.
     */
    private static String byBroadcastDay(ExpandableListView list) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        StringBuilder rows = new StringBuilder();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            String header = NowTest.text(adapter.getGroupView(g, true, null, list), R.id.row_name);
            assertTrue(adapter.getChildrenCount(g) > 0);
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                View row = adapter.getChildView(g, c, false, null, list);
                Instant start = Instant.ofEpochSecond(adapter.getChildId(g, c) / 1000 * 60);
                // A broadcast day runs until 05:00, so the start is moved back five hours before
                // taking the date. A programme at 00:00 shifts to 19:00 of the day before and is
                // listed under that day.
                assertEquals(HEADER.format(start.minusSeconds(5 * 3600).atZone(ZoneId.systemDefault())), header);
                assertEquals(NowTest.HHMM.format(start), NowTest.text(row, R.id.prog_time));
                rows.append(NowTest.text(row, R.id.prog_time)).append(' ').append(NowTest.text(row, R.id.grp_child)).append(',');
            }
        }
        return rows.toString();
    }

    /** My TV: coming scheduled programmes by broadcast day; a tap opens the details; "clear all" empties it. */
    @Test
    public void myTvListsScheduleByBroadcastDay() throws Exception {
        // Drains the activity started by the fixture so that later click() calls return only the
        // intent the click starts.
        shadowOf(AppFixture.basicPackage()).getNextStartedActivity();
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        // Three upcoming entries: 06:00 tomorrow and 00:00 the night after on channel 1, then
        // 13:00 the day after on channel 3. The fourth entry is yesterday's and must not be
        // listed. That yields two groups, with the midnight airing under tomorrow.
        NowTest.schedule(id(tomorrow, 6, 1));
        NowTest.schedule(id(tomorrow.plusDays(1), 0, 1));
        NowTest.schedule(id(tomorrow.plusDays(1), 13, 3));
        NowTest.schedule(id(tomorrow.minusDays(2), 6, 1));
        // A schedule URI with one id appended returns just that row.
        Cursor one = AppFixture.app().getContentResolver().query(
                ContentUris.withAppendedId(ProgramProvider.SCHEDULE_URI, id(tomorrow, 6, 1)), null, null, null, null);
        assertEquals(1, one.getCount());
        one.close();
        MyTVActivity activity = AppFixture.stopAndRestart(Robolectric.buildActivity(MyTVActivity.class).setup());
        ExpandableListView list = activity.getExpandableListView();
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertEquals("06:00 Morning News,00:00 Night Film,13:00 Fire Mountain,", byBroadcastDay(list));
        // The second day's row must show its channel logo bitmap.
        assertNotNull(NowTest.logo(list.getExpandableListAdapter().getChildView(1, 0, false, null, list)));
        assertEquals(id(tomorrow, 6, 1), NowTest.click(list, 0, 0).getLongExtra("EXTRA_PROG_ID", 0));

        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // "Clear all" empties the table and the list together.
        menu.findMenuItem("Clear all").click();
        assertEquals(0, DatabaseUtils.queryNumEntries(AppFixture.db(), "schedules"));
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());
    }

    /**
     * Types the word, sends an Enter key-down and returns whatever dialog was shown last, so an
     * unchanged dialog means nothing new opened.
     */
    private static Dialog enter(EditText box, String word) {
        box.setText(word);
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        return ShadowDialog.getLatestDialog();
    }

    /** Programme search: Enter runs it under the "Search" dialog and lists matches of name or description by broadcast day. */
    @Test
    public void searchFindsProgrammesByNameOrDescription() throws Exception {
        shadowOf(AppFixture.basicPackage()).getNextStartedActivity();
        ActivityController<ProgSearchActivity> controller = Robolectric.buildActivity(ProgSearchActivity.class).setup();
        ProgSearchActivity activity = controller.get();
        EditText box = activity.findViewById(R.id.editText1);
        ExpandableListView list = activity.getExpandableListView();
        CursorTreeAdapter adapter = (CursorTreeAdapter) list.getExpandableListAdapter();
        // An empty search opens no new dialog.
        assertSame(ShadowDialog.getLatestDialog(), enter(box, ""));
        // "night train" comes from a description and "Morning News" is a name. The regex needs at
        // least two rows, every one with the same time and name.
        for (String[] search : new String[][]{{"night train", "00:00 Night Film"}, {"Morning News", "06:00 Morning News"}}) {
            Cursor before = adapter.getCursor();
            Dialog dialog = enter(box, search[0]);
            assertTrue(dialog instanceof ProgressDialog);
            assertEquals("Search", shadowOf(dialog).getTitle().toString());
            // The search finishes off the main thread, so this waits until the adapter holds a new
            // cursor.
            AppFixture.waitFor(() -> adapter.getCursor() != before);
            assertTrue(byBroadcastDay(list).matches("(" + search[1] + ",){2,}"));
        }
        AppFixture.stopAndRestart(controller);
        // After a stop and restart the first result still opens the details with its own programme
        // id.
        assertEquals(adapter.getChildId(0, 0), NowTest.click(list, 0, 0).getLongExtra("EXTRA_PROG_ID", 0));
    }
}
