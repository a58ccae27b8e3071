/*
 * Channel list limited to rows with a package link, sorted by name.
 */
package com.telvarix.vsetv.android;

import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

public class MyPackFragment extends ChannelListFragment{

    public MyPackFragment() {
    }

    @Override
    public Loader onCreateLoader(int id, Bundle saveInstance){
        // Depends on the provider's query exposing the alias pc.
        return new CursorLoader(getActivity().getBaseContext(), ChannelProvider.CONTENT_URI, displayColumns, " pc.package_id IS NOT NULL ", null,
                                        "name ASC" );
   }
}
