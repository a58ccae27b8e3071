/*
 * Tests the main tab screen. The first test damages the stored data, runs the menu refresh and
 * checks that packages, channels and programmes come back. It also checks that ended single
 * schedule entries go and that series airings are restored. The second test checks the four tabs,
 * the settings and about menu items, and the cached ad image used as the splash background, which
 * premium removes.
 */
package com.telvarix.vsetv.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.TabHost;

import com.telvarix.vsetv.TvPreferenceActivity;
import com.telvarix.vsetv.stub.TvServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Runs the SQL as a compiled statement and returns the long in the first column of the first
     * row.
     */
    private static long count(String sql) {
        return AppFixture.db().compileStatement(sql).simpleQueryForLong();
    }

    /** Refresh downloads everything again, drops ended single entries, re-adds series airings and reopens the main screen. */
    @Test
    public void refreshReloadsDataAndSchedules() throws Exception {
        AppFixture.basicPackage();
        tab_activity main = AppFixture.mainScreen();
        SQLiteDatabase db = AppFixture.db();
        // A single entry that ended long ago; the refresh must drop it.
        db.execSQL("insert into schedules (_id, name, channel, start, stop) values ('old', 'Old', 1, '2020-01-01T00:00', '2020-01-01T01:00')");
        // One future programme outside any series is copied into schedules. It must survive, so
        // exactly one entry with no catalog id remains afterwards.
        db.execSQL("insert into schedules (_id, name, channel, start, stop) select _id, name, channel, start, stop"
                + " from programs where catalog_id is null and start > strftime('%Y-%m-%dT%H:%M', 'now') limit 1");
        ContentValues series = new ContentValues();
        series.put("catalog_id", "501");
        series.put("channel", 1);
        // Inserting catalog 501 and channel 1 under the show URI schedules the series airings;
        // their count is kept as the target.
        main.getContentResolver().insert(Uri.withAppendedPath(ProgramProvider.SHOW_URI, "501"), series);
        long airings = count("select count(*) from schedules where catalog_id = '501'");
        // Deletes the newest airing, so the count can only return to the target if the refresh
        // adds series airings again.
        db.execSQL("delete from schedules where _id = (select max(_id) from schedules where catalog_id = '501')");
        // Packages and channels are emptied so the counts checked afterwards prove they were
        // downloaded again.
        db.execSQL("delete from packages");
        db.execSQL("delete from channels");
        db.execSQL("insert into favorites (_id) values (6)");
        // Without last_update, its reappearance marks the end of the refresh that the wait below
        // watches for.
        AppFixture.prefs().edit().remove("last_update").commit();

        assertTrue(main.onOptionsItemSelected(new RoboMenuItem(R.id.update)));
        AppFixture.waitFor(() -> AppFixture.prefs().contains("last_update"));
        // A finished refresh starts the main screen again.
        assertEquals(tab_activity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof SplashDialog && d.isShowing()));
        // Three packages, six channels and programmes on five channels are what the stub server
        // delivers.
        assertEquals(3, count("select count(*) from packages"));
        assertEquals(6, count("select count(*) from channels"));
        assertEquals(5, count("select count(distinct channel) from programs"));
        assertEquals(0, count("select count(*) from schedules where _id = 'old'"));
        assertEquals(1, count("select count(*) from schedules where catalog_id is null"));
        assertEquals(airings, count("select count(*) from schedules where catalog_id = '501'"));
    }

    /** The main screen has four tabs, opens settings and about from its menu, and keeps the ad the splash shows. */
    @Test
    public void menuTabsAndAdImage() throws Exception {
        TvServer.start();
        tab_activity main = AppFixture.mainScreen();
        // Each row holds the tab tag, its label and the simple class name of the activity it
        // shows.
        String[][] tabs = {{"now", "Now", "NowActivity"}, {"channels", "Channels", "ChannelActivity"},
                {"mytv", "My TV", "MyTVActivity"}, {"search", "Search", "ProgSearchActivity"}};
        for (String[] tab : tabs) {
            TabHost.TabSpec spec = shadowOf(main.getTabHost()).getSpecByTag(tab[0]);
            assertEquals(tab[1], shadowOf(spec).getIndicatorLabel());
            // getShortClassName gives ".NowActivity" for a class in the app package, so
            // substring(1) drops the dot.
            assertEquals(tab[2], shadowOf(spec).getContentAsIntent().getComponent().getShortClassName().substring(1));
        }
        assertTrue(main.onOptionsItemSelected(new RoboMenuItem(R.id.settings)));
        assertEquals(TvPreferenceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.onOptionsItemSelected(new RoboMenuItem(R.id.about)));
        assertEquals(About.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The ad is cached as ad.png and scaled to the full screen width.
        Bitmap bitmap = BitmapFactory.decodeFile(new File(main.getCacheDir(), "ad.png").getAbsolutePath());
        assertEquals(main.getResources().getDisplayMetrics().widthPixels, bitmap.getWidth());
        Drawable background = shadowOf(new SplashDialog(main).getWindow()).getBackgroundDrawable();
        assertTrue(background instanceof BitmapDrawable);
        assertEquals(bitmap.getWidth(), ((BitmapDrawable) background).getBitmap().getWidth());
        // Once premium is set, a new splash no longer uses the ad bitmap as background.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("premium", true).commit();
        assertFalse(shadowOf(new SplashDialog(main).getWindow()).getBackgroundDrawable() instanceof BitmapDrawable);
    }
}
