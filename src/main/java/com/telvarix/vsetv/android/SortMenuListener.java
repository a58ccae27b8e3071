/*
 * Menu click listener that starts the channel sorting screen from the given activity and reports
 * the click as handled.
 */
package com.telvarix.vsetv.android;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;

/**
 * Menu item that opens the favourites sorting screen.
 */
public final class SortMenuListener implements MenuItem.OnMenuItemClickListener {
    private final Activity activity;

    public SortMenuListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        activity.startActivity(new Intent(activity, SortChannelsActivity.class));
        // Returning true consumes the click, so no further handling runs for it.
        return true;
    }
}
