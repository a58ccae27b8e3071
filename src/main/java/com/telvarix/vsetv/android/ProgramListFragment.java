/*
 * Lists one channel's programmes that start inside a time window, using a CursorLoader over the
 * programme provider. The loaded cursor goes to a ProgramCursorAdapter, whose text is formatted by
 * ScheduleViewBinder. A shared ContentObserver forces a reload when channel or schedule data
 * changes, and it is unregistered in onDestroy. A click opens the details screen for that row's
 * id.
 */
package com.telvarix.vsetv.android;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.Calendar;

public final class ProgramListFragment extends ListFragment implements LoaderManager.LoaderCallbacks {
	private String channelId;
	private long startTime;
	private long endTime;

	private ProgramCursorAdapter adapter;
	private ContentObserver observer;
	/**
	 * When true, the next finished load selects the row airing now, then the flag is cleared, so
	 * it acts once.
	 */
	boolean scrollToNow = false;

	/**
	 * The values are kept only in fields, not in a Bundle of arguments.
	 */
	public static ProgramListFragment newInstance(String channelId,  long startTime, long endTime) {
		ProgramListFragment inst = new ProgramListFragment();
		inst.channelId = channelId;
		inst.startTime = startTime;
		inst.endTime = endTime;
		return inst;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);	

		// Index i of from binds to index i of to: start to textView1, name to textView2.
		String[] from = new String[] {"start",  "name"};
		int[] to = new int[] { R.id.textView1, R.id.textView2 };
		adapter = new ProgramCursorAdapter(getActivity(), from, to);
		adapter.setViewBinder(new ScheduleViewBinder());
		setListAdapter(adapter);

		// create an empty text view
		TextView tv = new TextView(getActivity());
		tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		tv.setText(getString(R.string.now_noitems));
		tv.setVisibility(View.GONE);
		// add it to layout
		((ViewGroup)getListView().getParent()).addView(tv);
		// set as empty list view
		getListView().setEmptyView(tv);
		// Shows the progress state until onLoadFinished reveals the list.
		setListShown(false);

		getLoaderManager().initLoader(0, null, this);

		getListView().setOnItemClickListener(new ItemClickListener());
	}

	@Override
	public void onDestroy() {
		if (observer != null) {
			ContentResolver cr = getActivity().getContentResolver();
			cr.unregisterContentObserver(observer);
			observer = null;
		}
		super.onDestroy();
	}

	@Override
	public Loader onCreateLoader(int id, Bundle bundle) {
		Context context = getActivity().getBaseContext();
		// start and stop are returned as epoch-second strings under their own names, which the
		// adapter and the binder read by name.
		String[] projection = new String[] {
				"_id", "name", "description", "strftime('%s', start) AS start",
				"strftime('%s', stop) AS stop", "category", "scheduled"
		};
		// startTime and endTime are compared with start in seconds, and BETWEEN includes both
		// ends.
		String selection =  "strftime('%s', start) BETWEEN ? and ? and channel = ?";
		String[] selectionArgs = new String[] {Long.toString(startTime), Long.toString(endTime), channelId };

		CursorLoader cl = new CursorLoader(context, ProgramProvider.CONTENT_URI,
				projection, selection, selectionArgs, "start");

		// One observer is reused across loaders and registered on both URIs, so a change under
		// either forces this loader to reload.
		if (observer == null) {
			observer = cl.new ForceLoadContentObserver();
		}
		ContentResolver cr = getActivity().getContentResolver();
		cr.registerContentObserver(ChannelProvider.CONTENT_URI, true, observer);
		cr.registerContentObserver(ProgramProvider.SCHEDULE_URI, true, observer);

		return cl;
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		Cursor cur = (Cursor) data;
		// swapCursor does not close the old cursor; the loader manages it.
		adapter.swapCursor(cur);

		if (scrollToNow) {
			Calendar timeStart= Calendar.getInstance();
			long now = timeStart.getTime().getTime() / 1000;
			CP_Activity.adjustToBroadcastDay(timeStart);

			// Only strict comparisons are used, so a show with start=1000 is not selected when
			// now=1000.
			while (cur.moveToNext()) {
				long start = cur.getLong(cur.getColumnIndex("start"));
				long stop = cur.getLong(cur.getColumnIndex("stop"));
				if (now > start && now < stop) {
					int position = cur.getPosition();
					getListView().setSelection(position);
					break;
				}
			}
			scrollToNow = false;
		}
		// Animate only when the fragment is visible to the user.
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Drops the adapter's reference before the loader closes the cursor.
		adapter.swapCursor(null);
	}

	final class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView adapterView, View view, int position, long id) {
			Intent intent = new Intent(getActivity(), DetailsActivity.class);
			// id is the row's _id column, which CursorAdapter gives as the item id.
			intent.putExtra("EXTRA_PROG_ID", id);

			startActivityForResult(intent, 4917);
		}
	}

	final class ScheduleViewBinder implements SimpleCursorAdapter.ViewBinder {
		@Override
		public boolean setViewValue(View view, Cursor cur, int colIdx) {
			if (colIdx == 3) {
				Calendar cal = Calendar.getInstance();
				// Seconds to milliseconds: 1500 becomes 1500000.
				cal.setTimeInMillis(cur.getLong(colIdx) * 1000);
				String format = DateFormats.format(cal.getTime());
				((TextView)view).setText(format);
				return true;
			} else if (colIdx == 1) {
				TextView tv = (TextView)view;
				tv.setText(cur.getString(colIdx));
				String str = cur.getString(cur.getColumnIndex("scheduled"));
				boolean scheduled = "1".equals(str);
				// A resource id of 0 clears the left drawable for shows that are not scheduled.
				int bell = scheduled ? R.drawable.bell : 0;
				tv.setCompoundDrawablesWithIntrinsicBounds(bell, 0, 0, 0);
				return true;
			}
			return false;
		}
	}
}
