/*
 * Shows one program's details and lets the user add it to or remove it from the schedule list.
 * onCreate takes the program id from the launching intent, reads the program through
 * ProgramProvider and its channel name and remote number through ChannelProvider, and fills the
 * views. The button's listener then deletes or inserts schedule rows through ProgramProvider. It
 * uses scheduleState from the query to decide the first click and addState to decide later clicks.
 * Adds are gated on the current schedule count through a call that takes the limits object and the
 * billing service.
 */
package com.telvarix.vsetv.android;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.viewpagerindicator.CirclePageIndicator;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class DetailsActivity extends BillingActivity
{
    private long progId;
    private String scheduleState;
    private String removeLabel;
    /**
     * Limits handed, with the schedule count, to the gate call in ScheduleClickListener; the
     * numbers are set on fields inherited from HttpRequests.
     */
    private final HttpRequests limits = new DefaultLimits();

    final class DefaultLimits extends HttpRequests
    {
        public DefaultLimits()
        {
            minTime = 10L;
            maxTime = 100L;
            syncStatus = R.string.limit_alert;
        }
    }

    /**
     * Stays 0 until the button is first used, so scheduleState decides the first click. It becomes
     * 1 after a removal and 2 after an add, and from then on it alone decides the next click.
     */
    int addState = 0;
    /**
     * Shown in the added toast as the total allowed; raised to 100 when the premium preference is
     * set.
     */
    int maxCount = 10;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.details);

        // Sets progId from the EXTRA_PROG_ID extra before the query below uses it.
        onNewIntent(getIntent());

        Cursor cursor = managedQuery(ContentUris.withAppendedId(ProgramProvider.CONTENT_URI, progId),
                new String[]{"_id", "name", "description", "start", "stop",
                        "image", "year", "country", "genre", "scheduled", "catalog_id",
                "channel", "category"},
                null, null, null);
        // Defaults to now, so the button below ends up disabled if the program is missing or its
        // stop time fails to parse.
        Date stopDate = new Date();


        if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("premium", false))
        {
            maxCount=100;
        }


        String title = "unknown";
        String year = "";
        String country = "";
        String genre = "";
        String desc = "";
        String time = "";
        String catId = null;
        // Stays -1 when the program row is missing.
        int channelId = -1;

        if (cursor.moveToFirst())
        {
            title = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            desc = cursor.getString(cursor.getColumnIndexOrThrow("description"));

            try
            {

                Date startDate = DateFormats.parseDate(cursor.getString(cursor.getColumnIndexOrThrow("start")));
                stopDate = DateFormats.parseDate(cursor.getString(cursor.getColumnIndexOrThrow("stop")));
                time = DateFormats.formatDate(startDate) + " - " + DateFormats.formatDate(stopDate);

                Resources res = getResources();
                String[] daynames_res = res.getStringArray(R.array.day_names_short);
                String[] monthnames_res = res.getStringArray(R.array.month_names);
                // Date.getDay() gives 0 for Sunday through 6, and getMonth() gives 0 through 11,
                // so the arrays need 7 and 12 entries in that order.
                String day_res = daynames_res[startDate.getDay()];
                String month_res = monthnames_res[startDate.getMonth()];


                String date = day_res + ", " + DateFormat.format("dd", startDate) + " " + month_res;
                TextView dateText = (TextView) findViewById(R.id.textDate);
                dateText.setText(date);

            }
            catch (IllegalArgumentException e)
            {
                Log.e("", "", e);
            }
            catch (ParseException e)
            {
                Log.e("", "", e);
            }

            year = cursor.getString(cursor.getColumnIndexOrThrow("year"));
            country = cursor.getString(cursor.getColumnIndexOrThrow("country"));
            genre = cursor.getString(cursor.getColumnIndexOrThrow("genre"));

            ImageView imageView = (ImageView) findViewById(R.id.imageView1);
            Drawable defaultDrawable = getResources().getDrawable(R.drawable.tv);
            ImageLoader.load(cursor.getString(cursor.getColumnIndex("image")), imageView, defaultDrawable, defaultDrawable);
            // Kept for isScheduled; the values 'no_schedule' and 'no_actual_prog' appear in the
            // details_programs view.
            scheduleState = cursor.getString(cursor.getColumnIndexOrThrow("scheduled"));
            catId = cursor.getString(cursor.getColumnIndexOrThrow("catalog_id"));
            channelId = cursor.getInt(cursor.getColumnIndexOrThrow("channel"));
            final String category = cursor.getString(cursor.getColumnIndex("category"));
            ImageView imageView1 = (ImageView) findViewById(R.id.imageCategory);
            imageView1.setImageDrawable(ChannelImages.loadCategoryIcon(this, category));
        }
        removeLabel = getString(R.string.remove_from_my_tv);
        final String addLabel = getString(R.string.add_to_mytv);

        Cursor channelCursor = managedQuery(ContentUris.withAppendedId(ChannelProvider.CONTENT_URI, channelId),
                new String[]{"_id", "name", "r_number"}, null, null, null);
        if (channelCursor.moveToFirst())
        {
            String channelName = channelCursor.getString(channelCursor.getColumnIndexOrThrow("name"));
            String remote = channelCursor.getString(channelCursor.getColumnIndexOrThrow("r_number"));
            TextView channel = (TextView) findViewById(R.id.textChan);
            // A known remote number is put in front of the name: remote 12 and the name News give
            // "(#12) News".
            if (remote != null)
            {
                channelName = "(#" + remote + ") " + channelName;
            }
            channel.setText(channelName);
        }
        final Button button = (Button) findViewById(R.id.b_tomytv);
        long current = Calendar.getInstance().getTime().getTime();
        // The button can be used only while the program's stop time is still ahead.
        if (stopDate.getTime() > current)
        {
            button.setEnabled(true);
        }
        else
        {
            button.setEnabled(false);
        }
        if (isScheduled())
        {
            button.setText(removeLabel);
        }
        else
        {
            button.setText(addLabel);
        }
        button.setOnClickListener(new ScheduleClickListener(addLabel, button, catId, channelId));

        TextView titleView = (TextView) findViewById(R.id.textTitle);
        titleView.setText(title);

        TextView descView = (TextView) findViewById(R.id.textDesc);
        descView.setText(desc);

        TextView timeView = (TextView) findViewById(R.id.textTime);
        timeView.setText(time);

        final TextView yearText = (TextView) findViewById(R.id.textYear);
        yearText.setText(year);

        final TextView cntryText = (TextView) findViewById(R.id.textCntry);
        cntryText.setText(country);

        final TextView genreText = (TextView) findViewById(R.id.textGenre);

        // A blank genre hides both its caption and its value by collapsing them to zero height.
        boolean genreNull = ((genre == null) || ("".equals(genre.trim())));

        TextView genreCapt = (TextView) findViewById(R.id.textC1);
        if (genreNull)
        {
            genreCapt.setHeight(0);
            genreText.setHeight(0);
        }
        else
        {
            genreText.setText(genre);
        }
        TextView yearCapt = (TextView) findViewById(R.id.textC2);
        TextView cntryCapt = (TextView) findViewById(R.id.textC3);

        if ("".equals(country) || country == null)
        {
            cntryText.setHeight(0);
            yearCapt.setHeight(0);
        }
        if ("".equals(year) || year == null)
        {
            yearText.setHeight(0);
            cntryCapt.setHeight(0);
        }

    }

    @Override
    protected void onStart()
    {
        billingListener = new BillingListenerImpl(this, new Handler());
        super.onStart();
    }

    private boolean isScheduled()
    {
        // Only 'no_schedule' means not scheduled; null and any other value, including
        // 'no_actual_prog' or a schedule _id, count as scheduled.
        return scheduleState == null || !scheduleState.equals("no_schedule");
    }

    /**
     * Toggles the program's schedule entry. label is the add text restored after a removal,
     * catalogId marks a series, and channel is stored with a series schedule.
     */
    final class ScheduleClickListener implements View.OnClickListener
    {
        private final String catalogId;
        private final int channel;
        private final String label;
        private final Button button;

        private ScheduleClickListener(String label, Button button, String catalogId, int channel)
        {
            this.label = label;
            this.button = button;
            this.catalogId = catalogId;
            this.channel = channel;
        }

        @Override
        public final void onClick(
                View view)
        {
            // && binds tighter than ||. The branch removes when this is the first click on a
            // scheduled program or when the last click added it; otherwise it adds.
            if (isScheduled() && addState == 0 || addState == 2)
            {
                button.setText(label);
                // Matching on catalog_id as well removes every schedule row of the same series,
                // not only this program's row.
                String whereClause = "_id = ? or catalog_id = ? ";
                String[] whereArgs = {String.valueOf(progId), catalogId};
                getContentResolver().delete(ContentUris.withAppendedId(ProgramProvider.SCHEDULE_URI, 0), whereClause, whereArgs);
                Toast.makeText(getApplicationContext(), R.string.removed_from_mytv, Toast.LENGTH_SHORT).show();
                addState = 1;
                // A schedule with no program behind it cannot be added again from here, so the
                // button is disabled after its removal.
                if ("no_actual_prog".equals(scheduleState))
                    button.setEnabled(false);
            }
            else
            {
                // count of upcoming single programs plus distinct scheduled series
                final AppDatabaseHelper dbHelper = DatabaseHelperLocator.getHelper(DetailsActivity.this, DatabaseHelper.class);
                final String[] countColumn = {"count(_id)"};
                // Counts single schedules that have not ended. stop is compared as text against
                // the current UTC time in '%Y-%m-%dT%H:%M' form, which orders by time only when
                // stop uses that same 16-character form.
                final Cursor count1Cursor = dbHelper.getReadableDatabase().query("schedules", countColumn, "catalog_id is null and stop > strftime('%Y-%m-%dT%H:%M', datetime('now'))", null, null, null, null);
                int count1 = 0;
                if (count1Cursor.moveToFirst())
                {
                    count1 = count1Cursor.getInt(0);
                }
                final String[] countColumn2 = {"count(distinct catalog_id)"};
                // Each series counts once however many episodes are scheduled, and this count has
                // no time filter.
                final Cursor count2Cursor = dbHelper.getReadableDatabase().query("schedules", countColumn2, "catalog_id is not null", null, null, null, null);
                int count2 = 0;
                if (count2Cursor.moveToFirst())
                {
                    count2 = count2Cursor.getInt(0);
                }
                count1Cursor.close();
                count2Cursor.close();

                // For example, 3 upcoming single programs and 2 series give 5, and after a
                // successful add the toast reports 6 of maxCount.
                final int count = count1 + count2;
                // Nothing is added unless this call returns true.
                if (CirclePageIndicator.a.a(DetailsActivity.this, limits, count, billingService))
                {
                    if (catalogId != null)
                    {
                        // For a series the user picks from the seria_choice list: item 0 schedules
                        // only this program, and any other item schedules the whole series.
                        String[] array = getResources().getStringArray(R.array.seria_choice);
                        AlertDialog.Builder builder = new AlertDialog.Builder(DetailsActivity.this);
                        builder.setItems(array, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int item)
                            {

                                if (item == 0)
                                {
                                    button.setText(removeLabel);
                                    ContentValues values = new ContentValues();
                                    values.put("_id", progId);
                                    getContentResolver().insert(ContentUris.withAppendedId(ProgramProvider.SCHEDULE_URI, progId), values);
                                    showAddedToast(count + 1);
                                    addState = 2;
                                }
                                else
                                {
                                    button.setText(removeLabel);
                                    ContentValues values = new ContentValues();
                                    values.put("catalog_id", catalogId);
                                    values.put("channel", channel);
                                    // The series is keyed by catalog id in the URI, so catalogId
                                    // must parse as a long.
                                    getContentResolver().insert(ContentUris.withAppendedId(ProgramProvider.SHOW_URI, Long.valueOf(catalogId)), values);
                                    showAddedToast(count + 1);
                                    addState = 2;
                                }
                            }

                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                    else
                    {
                        // A program without a catalog id is scheduled directly under its own id.
                        button.setText(removeLabel);
                        ContentValues values = new ContentValues();
                        values.put("_id", progId);
                        getContentResolver().insert(ContentUris.withAppendedId(ProgramProvider.SCHEDULE_URI, progId), values);
                        showAddedToast(count + 1);
                        addState = 2;
                    }
                }
            }
        }
    }

    private void showAddedToast(int count)
    {
        // The addedfrom string is a format that takes the new count and maxCount in that order.
        String addedFrom = String.format(getString(R.string.addedfrom), count, maxCount);
        Toast.makeText(getApplicationContext(), addedFrom, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Gives -1 when the extra is missing. Only the id is stored; the views are filled once, in
        // onCreate.
        progId = intent.getLongExtra("EXTRA_PROG_ID", -1);
    }
}
