/*
 * Loads channels through ChannelProvider ordered by name, filtered by pendingName when it is set
 * and unfiltered otherwise.
 */
package com.telvarix.vsetv.android;

import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

public class ChannelSearchListFragment extends ChannelListFragment
{
    @Override
    public Loader onCreateLoader(
            int i, Bundle bundle)
    {
        String sel = null;
        String[] selArgs = null;
        if (pendingName != null)
        {
            sel = "name like ?";
            // The wildcards match the text anywhere in the name: "news" becomes "%news%", which
            // the provider binds after its package id.
            selArgs = new String[]{"%" + pendingName + "%"};
        }
        return new CursorLoader(getActivity().getBaseContext(), ChannelProvider.CONTENT_URI, displayColumns, sel, selArgs, "name ASC");
    }
}
