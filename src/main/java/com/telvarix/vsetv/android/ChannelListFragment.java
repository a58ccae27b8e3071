/*
 * Shows channel names from the channel provider in a list loaded by a cursor loader sorted by
 * name. The adapter's cursor is swapped in when loading finishes and cleared on reset. Tapping a
 * row opens the channel screen with that row's id.
 */
package com.telvarix.vsetv.android;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;

/**
 * List of channels from the channel provider, all channels by name; subclasses choose which.
 * A tap opens the channel screen.
 */
public class ChannelListFragment extends ListFragment implements LoaderManager.LoaderCallbacks {
    /**
     * Projection of the cursor; _id must be in it because the list reports it as the tapped row's
     * id.
     */
    protected final String[] displayColumns = {"_id", "name", "r_number", "favorite", "favorite_when", "preselected"};
    /** The name typed in the search box, or null. */
    String pendingName;
    private ChannelCursorAdapter adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new ChannelCursorAdapter(getActivity(), getActivity(), new String[]{"name"}, new int[]{R.id.program_name});
        setListAdapter(adapter);
        // Loader 0 is reused if it already exists, so a recreated fragment gets the existing
        // cursor instead of querying again.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle bundle) {
        return new CursorLoader(getActivity().getBaseContext(), ChannelProvider.CONTENT_URI, displayColumns, null, null, "name ASC");
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        adapter.swapCursor((Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Lets go of the cursor before the loader closes it, so the list stops reading from it.
        adapter.swapCursor(null);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent(getActivity(), CP_Activity.class);
        // id is the row's _id from the cursor, passed as a long extra.
        intent.putExtra("EXTRA_CHANNEL_ID", id);
        startActivity(intent);
    }
}
