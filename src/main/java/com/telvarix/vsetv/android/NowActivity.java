/*
 * Lists the favorite channels, in their stored sort order, as expandable groups. Each group's
 * children are that channel's next programs that have not yet ended, each labelled with elapsed or
 * remaining minutes. loadChannels builds the channel cursor, optionally limited to channels
 * showing a chosen category, and swaps it into ChannelGroupAdapter, which queries each channel's
 * programs as groups are shown. The fields filterMode and categoryFilter are shared by the filter
 * dialog, loadChannels and getChildrenCursor, so the dialog sets them before reloading. Tapping a
 * channel opens CP_Activity with its id, and tapping a program opens DetailsActivity.
 */
package com.telvarix.vsetv.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.Calendar;

public class NowActivity extends BaseExpandableListActivity {
    private AppDatabaseHelper dbHelper;
    private ChannelGroupAdapter adapter;
    /**
     * "1" shows every program and "0" limits channels and programs to categoryFilter; these two
     * literals are the only values assigned.
     */
    String filterMode = "1";
    /**
     * Holds an entry of R.array.category_icon; loadChannels uses it as a LIKE pattern for
     * channels, while getChildrenCursor matches program categories to it exactly.
     */
    String categoryFilter = "";
    int scrollPosition;
    protected void onPause() {
        // Saved here and restored in onResume, after the reload and expansion, so the list returns
        // to the same first visible row.
        scrollPosition = getExpandableListView().getFirstVisiblePosition();
        super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
        loadChannels();
        expandAllGroups();
        // Set after expandAllGroups so the flat position counts the expanded child rows as it did
        // when it was saved.
        getExpandableListView().setSelection(scrollPosition);
    }

    final void expandAllGroups() {
        for (int i = 0, count = getExpandableListView().getExpandableListAdapter().getGroupCount(); i < count; i++) {
            getExpandableListView().expandGroup(i);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.now);

        dbHelper = DatabaseHelperLocator.getHelper(this, DatabaseHelper.class);

        // Starts with an empty cursor so that an adapter exists before loadChannels, which reads
        // adapter.getCursor() and swaps in the real channel cursor.
        adapter = new ChannelGroupAdapter(
                new MatrixCursor(new String[]{"name", "p_name"}),
                this,
                new String[]{"name"},
                new int[]{R.id.row_name},
                new String[]{"p_name"},
                new int[]{R.id.grp_child});
        setListAdapter(adapter);
        loadChannels();
        final Resources resources = getResources();
        // The two arrays are offset by one: category_set[0] is the unfiltered entry and has no
        // icon, and category_set[i] pairs with category_icon[i - 1].
        final String[] categorySet = resources.getStringArray(R.array.category_set);
        final String[] categoryIcon = resources.getStringArray(R.array.category_icon);

        final ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(getApplicationContext(),
                R.layout.cat_item, categorySet) {
            // Reassigned on every getView call, either to a new holder for a freshly inflated row
            // or to the one stored in the recycled row's tag.
            private CategoryHolder holder;

            @Override
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                LayoutInflater vi = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                if (convertView == null) {
                    convertView = vi.inflate(R.layout.cat_item, null);
                    holder = new CategoryHolder();
                    holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                    holder.title = (TextView) convertView.findViewById(R.id.title);

                    convertView.setTag(holder);
                } else {
                    holder = (CategoryHolder) convertView.getTag();
                }
                // Row 0 has no icon, so the icon is cleared explicitly; otherwise a recycled row
                // could keep an earlier category's icon.
                if (position != 0) {

                    Drawable drawable = ChannelImages.loadCategoryIcon(getBaseContext(), categoryIcon[position - 1]);
                    holder.icon.setImageDrawable(drawable);
                }
                else {

                    holder.icon.setImageDrawable(null);
                }
                holder.title.setText(categorySet[position]);

                return ( convertView );
            }

            final class CategoryHolder {
                ImageView icon;
                TextView title;
            }
        };

        final Button button = (Button) findViewById(R.id.b_filter);
        // On this API level the filter button is hidden, and no empty view is installed for the
        // list.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ECLAIR_MR1) {
            button.setVisibility(View.GONE);
        }
        else {
            // The empty view is added to the list's parent and registered, so it appears when no
            // channel rows remain; its text switches between the general and the category message.
            final TextView emptyView = new TextView(this);
            emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            emptyView.setGravity(Gravity.CENTER_HORIZONTAL);
            emptyView.setText(getString(R.string.now_noitems));
            emptyView.setVisibility(View.GONE);
            ((ViewGroup)getExpandableListView().getParent()).addView(emptyView);
            getExpandableListView().setEmptyView(emptyView);
            button.setText(categorySet[0]);

            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(NowActivity.this);

                    builder.setAdapter(categoryAdapter,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Choice 0 clears the filter. Any other choice picks the icon
                                    // one slot lower, so which = 2 sets categoryFilter to
                                    // categoryIcon[1].
                                    if (which == 0) {

                                        button.setText(categorySet[0]);
                                        filterMode = "1";
                                        loadChannels();
                                        expandAllGroups();
                                        emptyView.setText(getString(R.string.now_noitems));
                                    } else {
                                        button.setText(categorySet[which]);
                                        filterMode = "0";
                                        categoryFilter =  categoryIcon[which-1];
                                        loadChannels();
                                        expandAllGroups();
                                        emptyView.setText(getString(R.string.now_noitems_cat));
                                    }
                                    dialog.dismiss();
                                }
                            });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        }


        // Expands the groups loaded earlier in onCreate; each reload in the dialog repeats this
        // because the new cursor rebuilds the groups.
        expandAllGroups();
        // Returning true consumes the group click, so groups open CP_Activity instead of
        // collapsing or expanding.
        getExpandableListView().setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long chId) {
                final Intent intent = new Intent(NowActivity.this, CP_Activity.class);
                intent.putExtra("EXTRA_CHANNEL_ID", chId);
                startActivityForResult(intent, 4917);
                return true;
            }
        });

        getExpandableListView().setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long programId) {
                // Id 0 marks the placeholder child that getChildrenCursor supplies when a channel
                // has nothing upcoming; tapping it opens the options menu instead of details.
                if (programId != 0) {
                    final Intent intent = new Intent(NowActivity.this, DetailsActivity.class);
                    intent.putExtra("EXTRA_PROG_ID", programId);
                    startActivityForResult(intent, 4917);
                }
                else {
                        openOptionsMenu();
                }
                return false;
            }
        });
        getExpandableListView().setVerticalFadingEdgeEnabled(false);

    }

    final void loadChannels() {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();

        // The inner join keeps only favorites, and the left joins keep channels that lack a sort
        // entry or remote number; SQLite sorts null o._id values first in ascending order.
        final String query = "select  c._id, c.name, r.r_number AS r_number from channels c inner join favorites f on f._id = c._id "
                + " LEFT OUTER JOIN sort_order AS o ON (c._id = o.channel)"
                + "LEFT OUTER JOIN remote_number AS r ON (c._id = r.channel)"
                + " ORDER BY o._id"; // get all channels

        Cursor c = db.rawQuery(query, null);

        // The filtered query replaces the unfiltered cursor, which is closed first. ?1 is now in
        // epoch seconds; a channel is kept when any of up to three of its programs that stop after
        // now has a category LIKE categoryFilter.
        if (filterMode == "0") {
            final long currentDate = Calendar.getInstance().getTime().getTime()/1000;
            final String[] params = {Long.toString(currentDate), categoryFilter};
            c.close();
            c = db.rawQuery(
                    "select  distinct c._id as _id, c.name as name , r.r_number AS r_number from channels c inner join favorites f on f._id = c._id " +
                            "LEFT OUTER JOIN sort_order AS o ON (c._id = o.channel) " +
                            "LEFT OUTER JOIN remote_number AS r ON (c._id = r.channel)" +
                            "where exists (select 1 from (select x.category from programs x  where  strftime('%s', x.stop) > ?1  and c._id = x.channel limit 3)x where  x.category like ?2)" +
                            " ORDER BY o._id", params);
        }

        // The new cursor is registered with the activity so it follows the lifecycle.
        startManagingCursor(c);
        // changeCursor closes the previous cursor and rebuilds the groups, so the activity stops
        // managing it first.
        stopManagingCursor(adapter.getCursor());
        adapter.changeCursor(c);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.now_menu, menu);
        // Adds the sort entry to the menu and passes this activity to SortMenuListener.
        menu.add(R.string.sort_fav).setIcon(R.drawable.sort_channels).setOnMenuItemClickListener(new SortMenuListener(this));

        return true;
    }

    public final class ChannelGroupAdapter extends SimpleCursorTreeAdapter {
        public ChannelGroupAdapter(Cursor channelCursor, Context context, String[] groupFrom, int[] groupTo, String[] childrenFrom, int[] childrenTo) {
            super(
                    context,
                    channelCursor,
                    R.layout.now_group_item,
                    groupFrom,
                    groupTo,
                    R.layout.now_item,
                    childrenFrom,
                    childrenTo);
        }
        @Override
        protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
            // Columns come from loadChannels in the order _id, name, r_number, so positions 1, 0
            // and 2 are name, channel id and remote number.
            final TextView title = (TextView) view.findViewById(R.id.row_name);
            title.setText(cursor.getString(1));

            long channelId =  cursor.getLong(0);

            final Bitmap bitmap = ChannelImages.loadChannelLogo(getBaseContext(), channelId);
            final View channelIconLayout = view.findViewById(R.id.channel_icon_layout);
            final ImageView imageView = (ImageView)channelIconLayout.findViewById(R.id.channel_icon);
            imageView.setImageBitmap(bitmap);

            CirclePageIndicator.a.showRemoteNumber(view, cursor.getString(2));
        }

        @Override
        protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
            final TextView timeInfo  = (TextView) view.findViewById(R.id.prog_time);
            // start arrives as epoch seconds from the children query; for example, 3600 becomes
            // 3,600,000 ms before formatting.
            final long startSeconds = cursor.getLong(cursor.getColumnIndex("start"));
            final Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(startSeconds*1000);

            timeInfo.setText(DateFormats.formatTime(calendar.getTime()));
        }
		
		
        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {
            final long currentDate = Calendar.getInstance().getTime().getTime()/1000;
            long chId = groupCursor.getLong(0);

            // Bound in order as ?1 channel id, ?2 current epoch seconds, ?3 filterMode and ?4
            // categoryFilter.
            final String[] params = {String.valueOf(chId), Long.toString(currentDate), filterMode, categoryFilter};

            final SQLiteDatabase db = dbHelper.getReadableDatabase();
            // The inner query takes up to three programs ending after now, ordered by start. The
            // outer WHERE keeps them all when ?3 is "1", and otherwise keeps only exact category
            // matches, so a filtered channel can show fewer than three.
            Cursor c = db.rawQuery("select * from (select _id, name as p_name, strftime('%s', start) AS start, strftime('%s', stop) AS stop, category, scheduled " +
                    "FROM scheduled_programs WHERE channel = ?1 AND strftime('%s', stop) > ?2 " +
                    "ORDER BY start LIMIT 3)x " +
                    "where '1' = ?3 or category = ?4", params);
            // Only in unfiltered mode is an empty result replaced by one placeholder row with _id
            // 0 and an empty name; in filtered mode the group is simply left without children.
            if (filterMode == "1") {
                if (!c.moveToNext()) {
                    c.close();
                    c = db.rawQuery("select 0 as _id, '' as p_name, '2030-01-01T00:00' as start, '2030-01-01T00:00' as stop, null as category, null as scheduled",null);
                }
            }

            // The adapter closes its children cursors with the group cursor, so the activity does
            // not manage them.
            return c;
        }
		
		
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // super.getChildView binds the start time through bindChildView; the rest of the row
            // is then set here from the same child cursor.
            View view = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
            final TextView diffview = (TextView) view.findViewById(R.id.timediff);
            final Cursor cursor = getChild(groupPosition, childPosition);
            final long programId = cursor.getLong(0);
            final Calendar calendar = Calendar.getInstance();
            long now = calendar.getTime().getTime(), startMillis, stopMillis;

            // start and stop are epoch seconds, multiplied by 1000 to compare with now in
            // milliseconds.
            calendar.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("start"))*1000);
            long stop = cursor.getLong(cursor.getColumnIndex("stop"))*1000;
            startMillis = calendar.getTime().getTime();
            calendar.setTimeInMillis(stop);
            stopMillis = calendar.getTime().getTime();
            if (startMillis < now && stopMillis > now) {
                long minutes;
                // Running program: 1,500,000 ms since start gives 25 minutes, shown with the
                // active background and red text.
                minutes = (now-startMillis)/60000;
                applyStatus(view, diffview, getString(R.string.continues) + String.valueOf(minutes) + getString(R.string.minutes), R.drawable.bg_active, getResources().getColor(R.color.title_red));
            }
            else {
                long minutes;
                minutes = (startMillis-now)/60000;
                // Not yet started: if more than 60 minutes remain, only the tillstarth string is
                // shown without a count; otherwise tillstart, the minutes and the minutes suffix
                // are shown.
                applyStatus(view, diffview, minutes>60 ? getString(R.string.tillstarth) : getString(R.string.tillstart) + String.valueOf(minutes) + getString(R.string.minutes),
                        R.drawable.gray_gradient,getResources().getColor(R.color.gray));
            }

            String name = cursor.getString(1);

            final TextView title = (TextView) view.findViewById(R.id.grp_child);
            title.setText(name);
            // The bell is shown only when the scheduled column reads "1"; a resource id of 0
            // removes any left drawable from a recycled row.
            title.setCompoundDrawablesWithIntrinsicBounds("1".equals(cursor.getString(cursor.getColumnIndex("scheduled"))) ? R.drawable.bell : 0, 0, 0, 0);
            final ImageView imageView = (ImageView) view.findViewById(R.id.imageCategory);
            // Column 4 is category, which selects the category icon.
            final String category = cursor.getString(4);
            Drawable drawable = ChannelImages.loadCategoryIcon(getBaseContext(), category);
            imageView.setImageDrawable(drawable);

            final TextView timeInfo = (TextView) view.findViewById(R.id.prog_time);
            // For the placeholder, time and status are hidden and the title asks for an update.
            // The else branch restores visibility, because a row recycled from a placeholder would
            // otherwise stay hidden.
            if (programId == 0) {
                timeInfo.setVisibility(View.GONE);
                diffview.setVisibility(View.GONE);
                title.setText(getString(R.string.pleaseupdate));
            } else {
                timeInfo.setVisibility(View.VISIBLE);
                diffview.setVisibility(View.VISIBLE);
            }
            return view;
        }
        /**
         * Colors the whole child row through its background and sets the status text and its
         * color.
         */
        private static void applyStatus(View view, TextView diffview, String text, int backgroundResource, int color) {

            view.setBackgroundResource(backgroundResource);
            diffview.setText(text);
            diffview.setTextColor(color);
        }
    }
}
