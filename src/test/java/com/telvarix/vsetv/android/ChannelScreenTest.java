/*
 * Tests the single-channel screen CP_Activity: its favourite box, its day tabs and its remote
 * number dialog. The channel helper opens the screen for a channel id through EXTRA_CHANNEL_ID.
 * clickPositive confirms a dialog and runs the main looper so the work it posts is done before the
 * next check. The free limits are reached with 30 favourites and with 10 numbered channels, made
 * by inserting rows straight into the database.
 */
package com.telvarix.vsetv.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.viewpagerindicator.TitlePageIndicator;

import java.time.LocalDateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChannelScreenTest {
    static CP_Activity channel(long id) {
        Intent intent = new Intent(AppFixture.app(), CP_Activity.class).putExtra("EXTRA_CHANNEL_ID", id);
        return Robolectric.buildActivity(CP_Activity.class, intent).setup().get();
    }

    static void clickPositive(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Job 1: a ticked box adds a favourite up to the free limit, then offers premium; unticking removes. */
    @Test
    public void favouriteBoxAddsWithinLimitAndRemoves() throws Exception {
        AppFixture.basicPackage();
        channel(3).findViewById(R.id.checkBox2).performClick();
        // Channel 1 starts as a favourite, so this click removes it, while the click on 3 added
        // it; 2 was a favourite already.
        channel(1).findViewById(R.id.checkBox2).performClick();
        assertEquals("2,3", AppFixture.query("select _id from favorites order by _id"));
        // Fills the list to the free limit: 2 and 3 plus the 28 ids 100 to 127 make 30 favourites.
        for (int id = 100; id < 128; id++) {
            AppFixture.db().execSQL("insert into favorites (_id) values (" + id + ")");
        }
        CheckBox box = (CheckBox) channel(4).findViewById(R.id.checkBox2);
        box.performClick();
        // At the limit the tick is undone and nothing is stored.
        assertFalse(box.isChecked());
        assertEquals("", AppFixture.query("select _id from favorites where _id = 4"));
        // Accepting the premium offer with no store bound leads to the unavailable dialog.
        clickPositive(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Purchases unavailable", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    /** Job 2: the header, one tab per day from 05:00, today's tab open, rows told past, on air and coming. */
    @Test
    public void channelScreenShowsDayTabsFromFiveToFive() throws Exception {
        AppFixture.basicPackage();
        CP_Activity activity = channel(1);
        View root = activity.getWindow().getDecorView();
        assertEquals("First", NowTest.text(root, R.id.channel_name));
        assertNotNull(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.channel_icon)).getDrawable()).getBitmap());
        // Channel 1 is a favourite once the Basic package is chosen.
        assertTrue(((CheckBox) activity.findViewById(R.id.checkBox2)).isChecked());
        TitlePageIndicator indicator = (TitlePageIndicator) activity.findViewById(R.id.channelProgramsPageIndicator);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.channelProgramsPager);
        // Four tabs, one per day.
        assertEquals(4, indicator.getChildCount());
        // Days run from 05:00 to 05:00, so before five the current time belongs to the day that
        // began at 05:00 yesterday, at index 0; at 03:00, for example, the pager shows tab 0,
        // otherwise tab 1.
        int today = LocalDateTime.now().getHour() < 5 ? 0 : 1;
        assertEquals(today, pager.getCurrentItem());
        StringBuilder kinds = new StringBuilder();
        // Checks today's tab and its neighbours: tabs 0 to 2 at 10:00, but only tabs 0 and 1 at
        // 03:00.
        for (int tab = Math.max(0, today - 1); tab <= today + 1; tab++) {
            ProgramListFragment fragment = (ProgramListFragment) ((FragmentTabsAdapter) pager.getAdapter()).getItem(tab);
            AppFixture.waitFor(() -> fragment.getListAdapter() != null && fragment.getListAdapter().getCount() > 0);
            ListAdapter adapter = fragment.getListAdapter();
            // Each of these days lists six programmes, beginning with the 06:00 Morning News.
            assertEquals(6, adapter.getCount());
            for (int i = 0; i < adapter.getCount(); i++) {
                View row = adapter.getView(i, null, fragment.getListView());
                if (i == 0) {
                    assertEquals("06:00 Morning News", NowTest.text(row, R.id.textView1) + " " + NowTest.text(row, R.id.textView2));
                }
                // A past row is drawn in the old-programme grey.
                boolean past = ((TextView) row.findViewById(R.id.textView2)).getCurrentTextColor()
                        == activity.getResources().getColor(R.color.old_prog_gray);
                // The on-air row has the active background drawable; any other row that is not
                // grey counts as coming.
                boolean onAir = shadowOf(row.getBackground()).getCreatedFromResId() == R.drawable.bg_active;
                kinds.append(past ? 'p' : onAir ? 'a' : 'c');
            }
        }
        // Across the checked tabs, in order: any number of past rows, exactly one on air, then at
        // least one coming.
        assertTrue(kinds.toString(), kinds.toString().matches("p*ac+"));
    }

    /** Job 2: the logo sets a remote number, warns of duplicates, clears on empty, keeps the free limit. */
    @Test
    public void remoteNumberIsSetSharedClearedAndLimited() throws Exception {
        AppFixture.basicPackage();
        setRemote(channel(1), "7");
        CP_Activity second = channel(2);
        // "007" is stored as 7, the number channel 1 already has.
        setRemote(second, "007");
        assertEquals("7", NowTest.text(second.getWindow().getDecorView(), R.id.remote_number));
        // Sharing a number is allowed, with a warning that says how many other channels have it.
        assertEquals("1 other channel has this number", ShadowToast.getTextOfLatestToast());
        // The details screen shows the number before the channel name.
        assertEquals("(#7) First", NowTest.text(DetailsTest.details("channel = 1").getWindow().getDecorView(), R.id.textChan));
        // An empty number removes channel 2's entry and leaves channel 1's.
        setRemote(second, "");
        assertEquals("1", AppFixture.query("select channel from remote_number"));
        // Nine more numbered channels, 101 to 109, plus channel 1 make ten, so channel 3 is
        // refused a new number.
        for (int id = 101; id < 110; id++) {
            AppFixture.db().execSQL("insert into remote_number (r_number, channel) values (1, " + id + ")");
        }
        channel(3).findViewById(R.id.channel_icon).performClick();
        AlertDialog limit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(second.getString(R.string.remote_number_limit), shadowOf(limit).getMessage());
    }

    /**
     * Opens the number dialog from the logo, types the number into its text field and confirms.
     */
    private static void setRemote(CP_Activity activity, String number) {
        activity.findViewById(R.id.channel_icon).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(number);
        clickPositive(dialog);
    }
}
