/*
 * Shows the saved schedule entries that have not yet ended as an expandable list. There is one
 * group per broadcast day, and each group holds that day's programs in start order. loadSchedule
 * queries the schedules table for the distinct days and builds a DayGroupAdapter on that cursor.
 * The adapter then runs one child query per day, joining remote numbers, and binds day labels,
 * start times, names and channel logos. The schedule is reloaded and its groups expanded in
 * onCreate, in each onResume and after clearing from the options menu.
 */
package com.telvarix.vsetv.android;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import java.text.ParseException;
import java.util.Date;

public class MyTVActivity extends BaseExpandableListActivity {
    private AppDatabaseHelper dbHelper;
    /**
     * Group query columns. Every group row gets the constant _id 0. The date subtracts five hours
     * before converting to local time, so a broadcast day runs from 05:00 to 04:59:59 local; a
     * program starting at 03:00 local on day D+1 is grouped under day D.
     */
    private final static String[] projection = {"distinct 0 as _id", "date(start, '-5 hours', 'localtime') AS date" };
    /**
     * Used only by the clear-all menu item, which deletes through the content provider instead of
     * the local database.
     */
    private final static Uri scheduleUri = Uri.withAppendedPath(ProgramProvider.CONTENT_URI, "schedule");
private DayGroupAdapter adapter;

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on each return so entries added or removed elsewhere appear; expansion is
        // applied afterwards because it belongs to the adapter that was just set.
        loadSchedule();
        for (int i = 0, count = getExpandableListView().getExpandableListAdapter().getGroupCount(); i < count; i++) {
            getExpandableListView().expandGroup(i);
            getExpandableListView().setGroupIndicator(null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // dbHelper must be set before loadSchedule, which reads it on its first line.
        dbHelper = DatabaseHelperLocator.getHelper(this, DatabaseHelper.class);
        loadSchedule();
        for (int i = 0, count = getExpandableListView().getExpandableListAdapter().getGroupCount(); i < count; i++) {
            getExpandableListView().expandGroup(i);
            getExpandableListView().setGroupIndicator(null);
        }

        // expId is the child row id taken from the _id column of the children cursor, which is
        // schedules._id, so DetailsActivity receives the program entry's id.
        getExpandableListView().setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView elv, View view, int groupPosition, int childPosition, long expId) {
                Intent intent = new Intent(MyTVActivity.this, DetailsActivity.class);
                intent.putExtra("EXTRA_PROG_ID", expId);
                startActivityForResult(intent, 4917);
                return false;
            }
        });
        getExpandableListView().setVerticalFadingEdgeEnabled(false);

    }

    private void loadSchedule() {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Keeps only rows whose stop time is still in the future, grouped and ordered by start;
        // together with the constant _id and distinct, this leaves one row per broadcast date.
        final Cursor c = db.query("schedules", projection,"strftime('%s','now') < strftime('%s',stop)", null, "start", null, "start",null);
        // The activity closes and requeries this cursor with its lifecycle. A new cursor is
        // registered each time the schedule is loaded, and the previous adapter's cursors are
        // released.
        startManagingCursor(c);
        // adapter is null on the first call from onCreate, so there is no earlier cursor to
        // release.
        if (adapter != null) {
            stopManagingCursor(adapter.getCursor());
            adapter.changeCursor(null);
        }

        adapter = new DayGroupAdapter(
                c,
                this,
                new String[] { "date" },
                new int[]{R.id.row_name},
                new String[] { "p_name" },
                new int[]{R.id.grp_child}
        );
        setListAdapter(adapter);
    }

    public final class DayGroupAdapter extends SimpleCursorTreeAdapter {
        public DayGroupAdapter(Cursor cursor, Context context, String[] groupFrom, int[] groupTo, String[] childrenFrom, int[] childrenTo) {
            super(context, cursor, R.layout.mytv_group_item, groupFrom, groupTo, R.layout.mytv_item, childrenFrom, childrenTo);
        }

        @Override
        protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
            super.bindGroupView(view, context, cursor, isExpanded);
            final TextView textView = (TextView) view.findViewById(R.id.row_name);
            // Column 1 of the group row is the date produced by the group query.
            final String dateStr = getCursor().getString(1);
            try {
                // Date.getDay returns 0 for Sunday, so R.array.day_names is indexed with Sunday
                // first; if parsing fails, the raw date bound by super.bindGroupView stays as the
                // label.
                Date date = DateFormats.dayFormat().parse(dateStr);
                textView.setText(getResources().getStringArray(R.array.day_names)[date.getDay()] + ", " + DateFormat.format("dd", date));
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }

        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {
            final SQLiteDatabase db = dbHelper.getReadableDatabase();
            // For group date D, ?1 is used twice, giving a window of local start times from D
            // 05:00:00 through D+1 04:59:59, which matches the five-hour shift in the group query.
            final String date = groupCursor.getString(1);

            final String[] projection = new String[]{"schedules._id AS _id","name as p_name", "start",
                    "schedules.channel AS channel","r.r_number as r_number"};
            // The left join keeps entries whose channel has no remote number, leaving r_number
            // null for them.
            final Cursor childCursor = db.query(

                    "schedules LEFT OUTER JOIN remote_number AS r ON (schedules.channel = r._id)",
                    projection,
                    "datetime(start, 'localtime') BETWEEN datetime(datetime(?1), '+5 hours') and datetime(datetime(?1), '+5 hours', '+1 day', '-1 second') and strftime('%s','now') < strftime('%s',stop) ",
                    new String[]{date},
                    null,
                    null,
                    "start"
            );
            // The adapter closes its children cursors with the group cursor, so the activity does
            // not manage them.
            return childCursor;
        }

        @Override
        protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
            if (view == null) {
                view = MyTVActivity.this.findViewById(R.layout.mytv_item);
            }

            // Column 2 is start as stored; if it fails to parse, the time field keeps its previous
            // text while the name and logo are still bound.
            final String startTimeStr = cursor.getString(2);
            try {
                String startTime = DateFormats.formatTime(DateFormats.parseDateTime(startTimeStr));
                ((TextView) view.findViewById(R.id.prog_time)).setText(startTime);
            } catch (ParseException e) {
                Log.e("", "", e);
            }
            String name = cursor.getString(1);
            final TextView title = (TextView) view.findViewById(R.id.grp_child);
            title.setText(name);

            // Column 3 is the channel id, which selects the logo to load.
            final long channelId = cursor.getLong(3);
            final ImageView iconView = (ImageView) view.findViewById(R.id.channel_icon);
            iconView.setImageBitmap(ChannelImages.loadChannelLogo(getBaseContext(), channelId));

            // r_number is looked up by name rather than position, and getColumnIndexOrThrow throws
            // if the column is absent.
            int indx =  cursor.getColumnIndexOrThrow("r_number");
            CirclePageIndicator.a.showRemoteNumber(view, cursor.getString(indx));
        }
    }
        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            MenuInflater mi = getMenuInflater();
            mi.inflate(R.menu.now_menu, menu);

            menu.add(getString(R.string.clear_all)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Deletes at the schedule URI with id 0, leaving the provider to decide which
                    // rows go, then reloads so the list reflects the result at once.
                    getContentResolver().delete(ContentUris.withAppendedId(scheduleUri,0),null,null);
                    loadSchedule();
                    return true;
                }
            });
            return true;
        }


}
