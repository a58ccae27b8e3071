/*
 * An expandable list whose group rows are bound by SimpleExpandableListAdapter, while each child
 * row is filled by hand from the same childData maps. The child gets its "Sub Item" text and an
 * image that ImageLoader loads from "Sub Pic". The layouts are fixed here and only the data and
 * mappings come from the caller.
 */
package com.telvarix.vsetv.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public final class WellcomeExpandableAdapter extends SimpleExpandableListAdapter {
	List<List<Map<String, String>>> childData;
	Context context;

	public WellcomeExpandableAdapter(Context context, List<Map<String, String>> groupData, String[] groupFrom, int[] groupTo,
			List<List<Map<String, String>>> childData, String[] childFrom, int[] childTo) {
		super(context, groupData, R.layout.wellcome_group_item, groupFrom, groupTo, childData, R.layout.wellcome_item, childFrom, childTo);
		this.context = context;
		this.childData = childData;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A recycled row is reused; otherwise the base class inflates wellcome_item.
			convertView = newChildView(isLastChild, parent);
		}

		ImageView image = (ImageView) convertView.findViewById(R.id.imagePkg);

		TextView child  = (TextView) convertView.findViewById(R.id.grp_child);
		// childFrom and childTo given to the constructor are not used for children; a missing "Sub
		// Item" key sets null text.
		child.setText( childData.get(groupPosition).get(childPosition).get("Sub Item") );
		ImageLoader.load(childData.get(groupPosition).get(childPosition).get("Sub Pic"), image, null, null);

		return convertView;
	}
}
