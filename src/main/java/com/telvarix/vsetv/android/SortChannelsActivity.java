/*
 * Lets the user reorder the listed channels by dragging and saves that order. onCreate loads
 * channels matching f._id IS NOT NULL from ChannelProvider into shownChannels and keeps a copy in
 * originalChannels. The adapter displays shownChannels directly. Saving, from the button or from
 * the back-press dialog, rewrites sort_order in the shown order inside one transaction and
 * notifies ChannelProvider's URI. Back with no changes leaves at once.
 */
package com.telvarix.vsetv.android;

import android.app.ListActivity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;

import com.commonsware.cwac.tlv.TouchListView;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class SortChannelsActivity  extends ListActivity {
    private ChannelAdapter adapter = null;

    /**
     * Current on-screen order; the adapter is backed by this same list.
     */
    private ArrayList<ChannelItem> shownChannels;
    /**
     * Snapshot of the last loaded or saved order. ChannelItem does not override equals, so
     * comparing it with shownChannels checks identity and order. Swapping two rows makes the lists
     * unequal; swapping them back makes them equal again.
     */
    private ArrayList<ChannelItem> originalChannels;
    private Button saveButton;

    private final CirclePageIndicator.a reorderListener = new CirclePageIndicator.a(this);
    public final class ChannelItem {
        int channelId;
        String channelName;
        String remoteNumber;

        ChannelItem() {}
    }

    /**
     * These static accessors expose the private fields to code outside this class.
     */
    public static ChannelAdapter getAdapter(SortChannelsActivity activity){
        return activity.adapter;
    }

    public static ArrayList<ChannelItem> getShownChannels(SortChannelsActivity activity){
        return activity.shownChannels;
    }

    public static ArrayList<ChannelItem> getOriginalChannels(SortChannelsActivity activity){
        return activity.originalChannels;
    }

    public static Button getSaveButton(SortChannelsActivity activity){
        return activity.saveButton;
    }

    @Override
    public void onCreate(Bundle savedInstance){
        super.onCreate(savedInstance);
        setContentView(R.layout.sort_channels);

        saveButton = (Button) findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deleting every sort_order row and reinserting one row per channel in list order
                // happen in one transaction. If anything throws before setTransactionSuccessful,
                // endTransaction rolls back and the previous order remains.
                SQLiteDatabase db = DatabaseHelperLocator.getHelper(getBaseContext(), DatabaseHelper.class).getWritableDatabase();
                db.beginTransaction();
                try {
                    db.delete("sort_order",null,null);
                    ContentValues values = new ContentValues(1);
                    for (ChannelItem o : shownChannels){
                        values.put("channel", o.channelId);
                        db.insert("sort_order",null,values);
                        // Clearing lets the same ContentValues be reused for each row.
                        values.clear();
                    }
                    getContentResolver().notifyChange(ChannelProvider.CONTENT_URI,null);
                    db.setTransactionSuccessful();
                    // Refreshes the snapshot so that onBackPressed sees no unsaved changes.
                    originalChannels = new ArrayList<ChannelItem>(shownChannels);
                } finally {
                    db.endTransaction();
                }
                SortChannelsActivity.this.finish();
            }
        });

        String[] projection = {"name"};
        // The selection keeps only rows whose f._id is set.
        Cursor cursor = SortChannelsActivity.this.getContentResolver().query(ChannelProvider.CONTENT_URI, projection, "f._id IS NOT NULL", null, null);
        shownChannels = new ArrayList<ChannelItem>(cursor.getCount());
        int nameColumnIndex = cursor.getColumnIndex("name");
        int idColumnIndex = cursor.getColumnIndex("_id");
        int rnColumnIndex = cursor.getColumnIndex("r_number");
        while(cursor.moveToNext()){
            ChannelItem channel = new ChannelItem();
            channel.channelId = cursor.getInt(idColumnIndex);
            channel.channelName = cursor.getString(nameColumnIndex);
            channel.remoteNumber = cursor.getString(rnColumnIndex);
            shownChannels.add(channel);
        }
        cursor.close();
        // The copy is taken after loading, so both lists start equal.
        originalChannels = new ArrayList<ChannelItem>(shownChannels);

        adapter = new ChannelAdapter();
        setListAdapter(adapter);

        TouchListView lv = (TouchListView) getListView();

        lv.setDropListener(reorderListener);

        lv.a();
    }

    @Override
    public void onBackPressed(){
        // Equal lists mean nothing was reordered since the last load or save.
        if(originalChannels.equals(shownChannels)){
            super.onBackPressed();
        } else {
            CirclePageIndicator.a.yesNoDialog(this, getString(R.string.unsaved_changes), getString(R.string.ave_your_changes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The positive button saves exactly as the save button does, and any other
                    // choice discards the changes. In both cases the activity finishes.
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            SQLiteDatabase db = DatabaseHelperLocator.getHelper(getBaseContext(), DatabaseHelper.class).getWritableDatabase();
                            db.beginTransaction();
                            try {
                                db.delete("sort_order",null,null);
                                ContentValues values = new ContentValues(1);
                                for (ChannelItem o : shownChannels){
                                    values.put("channel", o.channelId);
                                    db.insert("sort_order",null,values);
                                    values.clear();
                                }
                                getContentResolver().notifyChange(ChannelProvider.CONTENT_URI,null);
                                db.setTransactionSuccessful();
                                originalChannels = new ArrayList<ChannelItem>(shownChannels);
                            } finally {
                                db.endTransaction();
                            }
                            break;
                        default:
                            break;
                    }
                    SortChannelsActivity.this.finish();
                }
            }).show();
        }
    }

    /**
     * Backed by shownChannels itself, so changes to that list appear after notifyDataSetChanged.
     */
    public final class ChannelAdapter extends ArrayAdapter<ChannelItem> {
        ChannelAdapter() {
            super(SortChannelsActivity.this, R.layout.row2, getShownChannels(SortChannelsActivity.this));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.row2, parent, false);
            }

            // Reads the item from shownChannels by position, the same list the ArrayAdapter holds.
            ChannelItem channelItem = getShownChannels(SortChannelsActivity.this).get(position);
            ChannelCursorAdapter.bindIcon(convertView, channelItem.channelId, channelItem.remoteNumber);
            // Every row is bound as a favorite regardless of the channel.
            ChannelCursorAdapter.bindFavorite(convertView, channelItem.channelId, Boolean.TRUE.toString());
            ChannelCursorAdapter.bindProgramName(convertView, channelItem.channelName, true, 1L);

            return convertView;
        }

    }


    /**
     * Forces the checkbox back to checked, so favorite status cannot be cleared on this screen.
     */
    public final void favoriteClicked(View v) {
        ((CheckBox)v).setChecked(true);
    }

}
