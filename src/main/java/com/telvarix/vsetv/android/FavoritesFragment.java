/*
 * Channel list restricted to favorite channels, with a menu item for sorting them.
 */
package com.telvarix.vsetv.android;

import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuInflater;

public class FavoritesFragment extends ChannelListFragment{

    public FavoritesFragment() {
    }

    @Override
    public Loader onCreateLoader(int id, Bundle saveInstance){
        // The selection keeps rows whose f._id is not null, so it depends on the provider's query
        // exposing the alias f. No sort order is passed, which leaves the order to the provider.
        return new CursorLoader(getActivity().getBaseContext(), ChannelProvider.CONTENT_URI, displayColumns, "  f._id is not null ", null, null );
   }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
       menu.add(R.string.sort_fav).setIcon(R.drawable.sort_channels).setOnMenuItemClickListener(new SortMenuListener(getActivity()));
    }
}
