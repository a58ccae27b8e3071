/*
 * Robolectric tests for the programme details screen. Each test loads the fixture data, picks a
 * programme with SQL and opens DetailsActivity on its id. They then check the shown fields and the
 * poster, and what the "Add to My TV" button writes to the schedules table. The `details` helper
 * must run after a fixture call such as basicPackage. The fixture's query returns an empty string
 * when no row matches, as the last assertion of the first test relies on, and Long.parseLong then
 * throws NumberFormatException.
 */
package com.telvarix.vsetv.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DetailsTest {
    /**
     * Takes the earliest-starting programme that matches the where clause, because of "order by
     * start limit 1". It passes that id as the long extra EXTRA_PROG_ID and drives the activity
     * through setup, so its views are created and visible before any lookup.
     */
    static DetailsActivity details(String where) {
        String id = AppFixture.query("select _id from programs where " + where + " order by start limit 1");
        Intent intent = new Intent(AppFixture.app(), DetailsActivity.class).putExtra("EXTRA_PROG_ID", Long.parseLong(id));
        return Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
    }

    static String text(DetailsActivity activity, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Job 3: the details show the programme; "Add to My TV" adds it and a second tap removes it. */
    @Test
    public void detailsShowProgrammeAndAddToMyTv() throws Exception {
        AppFixture.basicPackage();
        // Both sides of the date comparison are converted to local calendar days, so the chosen
        // airing is tomorrow's in the device time zone and not in UTC.
        DetailsActivity activity = details("name = 'The Long Road' and date(start, 'localtime') = date('now', 'localtime', '+1 day')");
        // The "EEE, dd MMMM" pattern in English gives the short weekday, a two-digit day and the
        // full month name, matching the date line on screen.
        String date = LocalDate.now().plusDays(1).format(DateTimeFormatter.ofPattern("EEE, dd MMMM", Locale.ENGLISH));
        StringBuilder shown = new StringBuilder();
        // Each field's text is followed by '|', so the expected string ends in '|' and an empty
        // field would show up as "||".
        for (int id : new int[] {R.id.textTitle, R.id.textTime, R.id.textDate, R.id.textChan, R.id.textDesc, R.id.textYear,
                R.id.textCntry, R.id.textGenre}) {
            shown.append(text(activity, id)).append('|');
        }
        assertEquals("The Long Road|21:00 - 00:00|" + date + "|First|Two brothers drive across Siberia.|1999|USA|adventure, drama|",
                shown.toString());
        ImageView image = (ImageView) activity.findViewById(R.id.imageView1);
        // The poster loads asynchronously, so this polls until the image holds a bitmap exactly
        // 120 pixels wide rather than any placeholder drawable.
        AppFixture.waitFor(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 120);
        // The first tap adds the programme, relabels the button and toasts the new count against
        // the limit of 10.
        activity.findViewById(R.id.b_tomytv).performClick();
        assertEquals("Remove from My TV", text(activity, R.id.b_tomytv));
        assertEquals("Added to My TV: 1 of 10", ShadowToast.getTextOfLatestToast());
        assertEquals("The Long Road", AppFixture.query("select name from schedules"));
        // A second tap on the same button removes the entry, so the schedules query comes back as
        // an empty string.
        activity.findViewById(R.id.b_tomytv).performClick();
        assertEquals("", AppFixture.query("select name from schedules"));
    }

    /** Job 3: a series asks this programme or the whole series; the limit stops the 11th; ended programmes are disabled. */
    @Test
    public void seriesChoiceLimitAndEndedProgramme() throws Exception {
        AppFixture.basicPackage();
        // Stored times are "YYYY-MM-DDTHH:MM" text and strftime formats 'now' the same way in UTC,
        // so plain string comparison orders them correctly.
        String future = "start > strftime('%Y-%m-%dT%H:%M', 'now')";
        details("name = 'Family Ties' and " + future).findViewById(R.id.b_tomytv).performClick();
        // A series programme opens a choice dialog instead of adding directly; item 1 is the whole
        // series.
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The whole series", shadowOf(choice).getItems()[1].toString());
        shadowOf(choice).clickOnItem(1);
        // Choosing the whole series must add every programme of catalog 501 on channel 1; both id
        // lists are ordered by _id so they compare as equal strings.
        assertEquals(AppFixture.query("select _id from programs where catalog_id = '501' and channel = 1 order by _id"),
                AppFixture.query("select _id from schedules order by _id"));
        // Nine filler rows with a far-future stop count as upcoming entries. Together with the
        // series rows already stored they reach the limit, so the next add is refused.
        for (int i = 0; i < 9; i++) {
            AppFixture.db().execSQL("insert into schedules (_id, stop) values ('x" + i + "', '2999-01-01T00:00')");
        }
        DetailsActivity activity = details("name = 'Vesti' and " + future);
        activity.findViewById(R.id.b_tomytv).performClick();
        // The refusal is an alert whose message is the limit_alert string resource, not a toast.
        assertEquals(activity.getString(R.string.limit_alert), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // For a programme whose stop time has already passed, the add button is disabled.
        assertFalse(details("stop < strftime('%Y-%m-%dT%H:%M', 'now')").findViewById(R.id.b_tomytv).isEnabled());
    }
}
