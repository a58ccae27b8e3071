/*
 * Searches the program schedule for a typed term and shows the matches grouped by broadcast day in
 * an expandable list. Pressing Enter runs ProgramSearchTask. Its query yields one group row per
 * day that has matching programs not yet finished. onPostExecute swaps that cursor into
 * GroupedProgramAdapter and expands every group. For each group, the adapter calls
 * getChildrenCursor, which queries that day's programs again using the search box's current text.
 * Tapping a child opens DetailsActivity with the program's row id.
 */
package com.telvarix.vsetv.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ProgSearchActivity extends BaseExpandableListActivity {
	private static final String DATE_COL_NAME = "date";
	private static final String COL_PROG_ID = "_id";

	private EditText searchBox;
	private AppDatabaseHelper dbHelper;
	private GroupedProgramAdapter groupAdapter;

	/**
	 * Expands every group the adapter holds when the activity returns to the foreground. Before
	 * any search, the group cursor is empty and the loop does nothing.
	 */
	@Override
	protected void onResume() {
		ExpandableListAdapter elistAdapter = getExpandableListView()
				.getExpandableListAdapter();
		int groupCount = elistAdapter.getGroupCount();
		for (int i = 0; i < groupCount; i++) {
			getExpandableListView().expandGroup(i);
		}
		super.onResume();
	}

	/**
	 * Hides the soft keyboard when leaving, using the list's window token. Flag 0 requests an
	 * unconditional hide.
	 */
	@Override
	protected void onPause() {
		InputMethodManager imManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imManager.hideSoftInputFromWindow(getExpandableListView()
				.getApplicationWindowToken(), 0);
		super.onPause();
	}

	/**
	 * Group rows come from the date cursor built by ProgramSearchTask, and child rows from the
	 * scheduled_programs query in getChildrenCursor. Only the initial cursor is wrapped in
	 * CountCachingCursor; cursors later passed to setGroupCursor are used as given.
	 */
	public final class GroupedProgramAdapter extends SimpleCursorTreeAdapter {
		public GroupedProgramAdapter(Cursor cursor, Context context,
				String[] groupFrom, int[] groupTo, String[] childrenFrom,
				int[] childrenTo) {
			super(context, new CountCachingCursor(cursor),
					R.layout.mytv_group_item, groupFrom, groupTo,
					R.layout.mytv_item, childrenFrom, childrenTo);
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return super.getChildrenCount(groupPosition);
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// super.getGroupView moves the group cursor to groupPosition. Column 1, the date
			// column, read through getCursor below therefore belongs to this group.
			View v = super.getGroupView(groupPosition, isExpanded, convertView,
					parent);
			TextView dateTxtView = (TextView) v.findViewById(R.id.row_name);
			String dateStr = getCursor().getString(1);
			try {
				Date date = DateFormats.dateTimeFormat().parse(dateStr);
				String[] dayNames = getResources().getStringArray(
						R.array.day_names);
				// Date.getDay gives 0 for Sunday through 6 for Saturday, so day_names needs seven
				// entries starting with Sunday. A group for the 7th of a month falling on a
				// Tuesday shows the entry at index 2, then ", 07".
				dateTxtView.setText(dayNames[date.getDay()] + ", "
						+ DateFormat.format("dd", date));
			} catch (ParseException e) {
				// On a parse failure the label keeps the raw date text the superclass bound from
				// the date column.
				e.printStackTrace();
			}
			return v;
		}

		@Override
		protected Cursor getChildrenCursor(Cursor groupCursor) {
			// Uses the search box text at the moment the group's children are requested. This can
			// differ from the term that built the groups if the box was edited since.
			String filterQuery = searchBox.getText().toString();
			Cursor cursor = null;
			SimpleDateFormat dateFormat = DateFormats.dateTimeFormat();
			// The group date string is a local calendar date, so it is parsed in the device's
			// default zone to get local midnight.
			dateFormat.setTimeZone(TimeZone.getDefault());
			try {
				String dateStr = groupCursor.getString(1);
				long date = dateFormat.parse(dateStr).getTime();
				// The day's window starts 5 hours after the parsed group date, matching the '-5
				// hours' shift used by the group query; a group of midnight gives a window of
				// 05:00 to 04:59:59 on the next day, written as the stored UTC start times.
				long seconds = date / 1000;
				seconds = seconds + 5 * 60 * 60;
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(seconds * 1000);
				Date startTime = calendar.getTime();
				SimpleDateFormat format = DateFormats.storedFormat();
				String dateStart = format.format(startTime);
				calendar
						.setTimeInMillis((seconds + 24 * 60 * 60 - 1) * 1000);
				Date endTime = calendar.getTime();
				String dateEnds = format.format(endTime);
				// The term is wrapped in % so it matches anywhere in the text; % or _ typed by the
				// user also act as LIKE wildcards.
				String likeTerm = "%" + filterQuery + "%";
				String[] selectionArgs = { dateStart, dateEnds, likeTerm };
				// bindChildView reads start and channel by position (2 and 3), so this column
				// order must be kept. _id comes first and supplies the child id passed on click.
				String[] projection = new String[] { COL_PROG_ID,
						"name",
						"start",
						"channel",
						"r_number" };
				// SQLite numbered parameters: ?1 and ?2 bind the window bounds, and ?3 binds the
				// wrapped term for both name and description. Three arguments therefore cover four
				// placeholders.
				String selection = "start"
						+ " BETWEEN ?1 AND ?2 AND (" + "name"
						+ " LIKE ?3 OR "
						+ "description" + " LIKE ?3)";

				// Rows are ordered by start, so each day lists its programs chronologically.
				cursor = dbHelper.getReadableDatabase().query(
						"scheduled_programs", projection,
						selection, selectionArgs, null, null, "start");
				// The adapter closes its children cursors with the group cursor, so the activity
				// does not manage them. On a parse failure null is returned and the group has no
				// children.
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return cursor;
		}

		@Override
		protected void bindChildView(View view, Context context, Cursor cursor,
				boolean isLastChild) {
			TextView nameText = (TextView) view.findViewById(R.id.grp_child);
			String programName = cursor.getString(cursor
					.getColumnIndex("name"));
			nameText.setText(programName);

			// Column 2 is start in the projection built by getChildrenCursor.
			String startedAt = cursor
					.getString(2);
			try{
				// On a parse failure the error is logged and the time view is left unchanged.
				String timeFormatted = DateFormats.formatTime(DateFormats.parseTime(startedAt));
				TextView timeText = (TextView) view.findViewById(R.id.prog_time);
				timeText.setText(timeFormatted);
			} catch (ParseException e){
				Log.e("", "", e);
			}

			// Column 3 is channel; its id selects the logo that ChannelImages loads.
			long channelId = cursor.getLong(3);

			Bitmap bitmap = ChannelImages.loadChannelLogo(getBaseContext(), channelId);
			View channelIconLayout = view.findViewById(R.id.channel_icon_layout);
			ImageView channelIcon = (ImageView) channelIconLayout.findViewById(R.id.channel_icon);
			channelIcon.setImageBitmap(bitmap);
			// r_number is looked up by name, and getColumnIndexOrThrow throws
			// IllegalArgumentException if the cursor lacks it.
			String remoteNumber = cursor.getString(cursor.getColumnIndexOrThrow("r_number"));

			CirclePageIndicator.a.showRemoteNumber(channelIconLayout, remoteNumber);

		}
	}

	/**
	 * Builds the day groups for the search term passed as params[0] and installs them in
	 * groupAdapter when done.
	 */
	final class ProgramSearchTask extends AsyncLoaderTask {
		public ProgramSearchTask(Context context) {
			super(context);
			setTitleToSearch();
			setMessageToSearch();
		}

		@Override
		protected final Object doInBackground(Context context, Object[] params) {
			String[] queryTerms = (String[]) params;

			// Each group is one local date, computed by shifting the stored start back 5 hours
			// before converting to local time. A program starting at 02:30 local time therefore
			// counts toward the previous day, and the day turns over at 05:00. The constant _id of
			// 0 supplies the _id column the adapter needs, and GROUP BY leaves one row per date.
			String[] projection = new String[] {
					"distinct 0 as " + COL_PROG_ID,
					"date(start, '-5 hours', 'localtime')"
							+ " AS "
							+ DATE_COL_NAME,
			};

			String query = queryTerms[0];
			String andLike = " AND (" + "name"
					+ " LIKE ?1 OR "
					+ "description" + " LIKE ?1)";

			// Keeps only days that have matching programs whose stop date is today or later;
			// date('now') is the current UTC date.
			String selection = "date(" + "stop"
					+ ") >= date('now')" + andLike;

			// Grouped and ordered by the date alias, so groups appear in calendar order.
			Cursor cursor = dbHelper.getReadableDatabase().query(
					"scheduled_programs", projection, selection,
					new String[] { "%" + query + "%" },
					DATE_COL_NAME, null,
					DATE_COL_NAME, null);

			// Registered with the activity so the activity's lifecycle deactivates and requeries
			// it along with the screen.
			startManagingCursor(cursor);
			return cursor;
		}

		@Override
		protected final void onPostExecute(Context context, Object result) {
			Cursor cursor = (Cursor) result;
			// After the groups are replaced, all groups are expanded so every day's results show
			// without a tap. setGroupCursor closes the previous group cursor, so the activity stops
			// managing it first.
			stopManagingCursor(groupAdapter.getCursor());
			groupAdapter.setGroupCursor(cursor);
			groupAdapter.notifyDataSetChanged();
			ExpandableListView view = getExpandableListView();
			int groupCount = view.getExpandableListAdapter().getGroupCount();
			for (int i = 0; i < groupCount; i++) {
				view.expandGroup(i);
			}

		}

		@Override
		protected final void onError(Context context, Exception error) {
		}
	}

	/**
	 * Cursor wrapper that caches the row count.
	 */
	final class CountCachingCursor extends CursorWrapper {
		private boolean countStale;
		private int cachedCount;

		CountCachingCursor(Cursor realCursor) {
			super(realCursor);
		}

		@Override
		public synchronized int getCount() {
			// The wrapped cursor is asked for its count only while countStale is set. Otherwise
			// the stored value is returned.
			if (countStale) {
				cachedCount = super.getCount();
				countStale = false;
			}
			return cachedCount;
		}
	}

	/**
	 * The adapter starts on an empty MatrixCursor with the same _id and date columns as a search
	 * result. The list is therefore valid and empty until the first search.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prog_search);
		searchBox = (EditText) findViewById(R.id.editText1);
		dbHelper = DatabaseHelperLocator.getHelper(this, DatabaseHelper.class);
		// The children mapping of name to grp_child is replaced in practice by the custom
		// bindChildView, which sets child views itself.
		String[] groupFrom = { DATE_COL_NAME };
		int[] groupTo = { R.id.row_name };
		String[] childrenFrom = { "name" };
		int[] childrenTo = { R.id.grp_child };
		MatrixCursor cursor = new MatrixCursor(new String[] { COL_PROG_ID,
				DATE_COL_NAME });
		groupAdapter = new GroupedProgramAdapter(cursor, this, groupFrom,
				groupTo, childrenFrom, childrenTo);
		setListAdapter(groupAdapter);
		getExpandableListView().setOnChildClickListener(
				new OnChildClickListener() {

					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {
						// id is the child row's _id from scheduled_programs, the first column of
						// the children projection.
						Intent intent = new Intent(ProgSearchActivity.this,
								DetailsActivity.class);
						intent.putExtra("EXTRA_PROG_ID", id);
						startActivityForResult(intent,
								4917);
						// Returning false leaves the click unconsumed.
						return false;
					}
				});
		getExpandableListView().setVerticalFadingEdgeEnabled(false);
		
		// Briefly shows an empty dialog and cancels it right away.
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.show();
		dialog.cancel();
		
		searchBox.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only an Enter key-down with non-empty text starts a search and consumes the
				// event. The matching key-up and all other keys return false for default handling.
				boolean enterPressed = event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
				boolean pressed = event.getAction() == KeyEvent.ACTION_DOWN;
				Editable text = searchBox.getText();
				boolean containsChars = text.length() > 0;
				if (enterPressed && pressed && containsChars) {

					new ProgramSearchTask(v.getContext()).execute(new String[] { text
							.toString() });

					InputMethodManager imManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
					imManager.hideSoftInputFromWindow(getExpandableListView()
							.getApplicationWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
					return true;
				} else {
					return false;
				}
			}
		});
	}

}
