/*
 * Main screen with four tabs, each an activity started by intent, plus a background ad image task
 * given the screen size in pixels. Its options menu offers refresh, settings and about. Refresh
 * shows a progress dialog whose maximum is the item count for the current package and starts a
 * schedule refresh through the shared database helper.
 */
package com.telvarix.vsetv.android;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.widget.TabHost;

import com.telvarix.vsetv.TvPreferenceActivity;

/**
 * Main screen: the tabs Now, Channels, My TV and Search. The tabs' shared menu items come here.
 */
public class tab_activity extends TabActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TabHost tabHost = getTabHost();
        addTab(tabHost, "now", R.string.tab_now, NowActivity.class);
        addTab(tabHost, "channels", R.string.tab_channels, ChannelActivity.class);
        addTab(tabHost, "mytv", R.string.tab_mytv, MyTVActivity.class);
        addTab(tabHost, "search", R.string.tab_search, ProgSearchActivity.class);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        new AdImageTask(this, metrics.heightPixels, metrics.widthPixels).execute();
    }

    /**
     * Each tab's label is a string resource and its content an activity run inside the tab.
     */
    private void addTab(TabHost tabHost, String tag, int label, Class<?> activity) {
        tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(getString(label))
                .setContent(new Intent(this, activity)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.update:
                // -1 when no package id is stored; it is passed on unchanged.
                long packageId = getSharedPreferences(PrefsKeys.preferencesName, Context.MODE_PRIVATE).getLong("currentPackageId", -1);
                AppDatabaseHelper helper = DatabaseHelperLocator.getHelper(this, DatabaseHelper.class);
                SplashDialog dialog = new SplashDialog(this);
                // The dialog's maximum is the count WellcomeActivity computes for this package
                // from the readable database.
                dialog.setProgressMax(WellcomeActivity.countItems(helper.getReadableDatabase(), packageId));
                dialog.show();
                // The readable and writable databases come from the same helper; the task receives
                // the dialog shown above.
                new ScheduleRefreshTask(this, packageId, helper.getWritableDatabase(), dialog).execute();
                return true;
            case R.id.settings:
                startActivity(new Intent(this, TvPreferenceActivity.class));
                return true;
            case R.id.about:
                startActivity(new Intent(this, About.class));
                return true;
            default:
                // Any other item gets the default handling, which returns false for items it does
                // not know.
                return super.onOptionsItemSelected(item);
        }
    }
}
