/*
 * Draws one programme row: the parent binds the "start" and "name" columns, then the row is tinted
 * by comparing the cursor's start and stop seconds with the clock, and a category icon is added.
 * Rows whose stop has passed keep carrot and grey text on the focus background. Later rows get red
 * and black text, and a row airing now also gets the active background.
 */
package com.telvarix.vsetv.android;

import android.app.Activity;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;

public final class ProgramCursorAdapter extends SimpleCursorAdapter {
	private final Activity activity;

	public ProgramCursorAdapter(Activity activity, String[] from, int[] to) {
		// No cursor is given here; rows appear once the fragment calls swapCursor with a loaded
		// cursor.
		super(activity, R.layout.program_item, null, from, to, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		this.activity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		View view = super.getView(position, convertView, viewGroup);
		if (view == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			view = inflater.inflate(R.layout.program_item, null);
		}

		TextView tv1 = (TextView) view.findViewById(R.id.textView1);
		TextView tv2 = (TextView) view.findViewById(R.id.textView2);

		// getItem returns the adapter's cursor already moved to this position, so the reads below
		// are for this row.
		Cursor cur = (Cursor) getItem(position);
		long start = cur.getLong(cur.getColumnIndex("start"));
		long stop = cur.getLong(cur.getColumnIndex("stop"));
		// Epoch seconds, the same unit as start and stop, which the loader selects through
		// strftime('%s'). Example: start=1000, stop=2000, now=1500 gives red text and bg_active;
		// now=2500 keeps the defaults.
		long now = Calendar.getInstance().getTime().getTime() / 1000;

		int textColorPrim = activity.getResources().getColor(R.color.carrot);
		int textColorSecond = activity.getResources().getColor(R.color.old_prog_gray);

		int bgResource = R.drawable.bckgrnd_focus;
		if (now < stop) {
			textColorPrim = activity.getResources().getColor(R.color.prog_time_red);
			textColorSecond = activity.getResources().getColor(R.color.black);
			if (now >= start) {
				bgResource = R.drawable.bg_active;
			}
		}
		view.setBackgroundResource(bgResource);
		tv1.setTextColor(textColorPrim);
		tv2.setTextColor(textColorSecond);

		ImageView ivCategory = (ImageView) view.findViewById(R.id.imageCategory);
		String category = cur.getString(cur.getColumnIndex("category"));
		ivCategory.setImageDrawable(ChannelImages.loadCategoryIcon(activity, category));
		return view;
	}
}
