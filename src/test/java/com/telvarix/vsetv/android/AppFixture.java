package com.telvarix.vsetv.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.telvarix.vsetv.stub.TvServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Drives the app as a user does, against the stub server. */
final class AppFixture {
    private AppFixture() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences(PrefsKeys.preferencesName, Context.MODE_PRIVATE);
    }

    static SQLiteDatabase db() {
        return DatabaseHelperLocator.getHelper(app(), DatabaseHelper.class).getWritableDatabase();
    }

    /** The first column of the query's rows, comma-joined. */
    static String query(String sql) {
        Cursor c = db().rawQuery(sql, null);
        StringBuilder rows = new StringBuilder();
        while (c.moveToNext()) {
            // A comma goes only between rows; a query with no rows gives "".
            rows.append(rows.length() > 0 ? "," : "").append(c.getString(0));
        }
        c.close();
        return rows.toString();
    }

    /** Runs the main looper until the condition holds, letting background work go on. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 300 rounds with a 20 ms sleep each give about 6 seconds before failing.
        for (int i = 0; i < 300; i++) {
            // Idling first runs the main-thread callbacks that background work has posted, before
            // the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        // One last check, so a condition met during the final sleep still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Stops and restarts the activity, doing to its managed cursors what the platform does and
     * Robolectric does not: each is deactivated at the stop and requeried at the restart, and a
     * closed one fails the restart.
     */
    static <T extends Activity> T stopAndRestart(ActivityController<T> controller) {
        // Copied while the activity runs, before the stop.
        List<Cursor> managed = new ArrayList<>(shadowOf(controller.get()).getManagedCursors());
        controller.pause().stop();
        for (Cursor c : managed) {
            c.deactivate();
        }
        // All cursors are deactivated before any is requeried, matching the platform's
        // stop-then-restart order.
        for (Cursor c : managed) {
            assertTrue("requery of a closed managed cursor", c.requery());
        }
        return controller.restart().start().resume().get();
    }

    /** First start: the welcome screen with the packages downloaded. */
    static WellcomeActivity welcome() throws Exception {
        // Cleared so a failing server from an earlier test doesn't break the downloads.
        TvServer.failing = false;
        TvServer.start();
        WellcomeActivity activity = Robolectric.buildActivity(WellcomeActivity.class).setup().get();
        ExpandableListView list = activity.getExpandableListView();
        // Ready once the package list shows at least one group.
        waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0);
        return activity;
    }

    /** The main screen, once its ad download (run before later tasks) has ended. */
    static tab_activity mainScreen() throws Exception {
        tab_activity main = Robolectric.buildActivity(tab_activity.class).setup().get();
        CountDownLatch adDone = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in order, so this count-down runs only
        // after the tasks queued during setup have ended.
        AsyncTask.SERIAL_EXECUTOR.execute(adDone::countDown);
        waitFor(() -> adDone.getCount() == 0);
        return main;
    }

    /** Taps a package on the welcome screen and waits for its programmes. */
    static WellcomeActivity choosePackage(int group, int child) throws Exception {
        WellcomeActivity activity = welcome();
        ExpandableListView list = activity.getExpandableListView();
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
        // "last_update" is used here as the sign that the chosen package's programmes are in.
        waitFor(() -> prefs().contains("last_update"));
        return activity;
    }

    /** The standard state: package "Basic" (group Cable) chosen. */
    static WellcomeActivity basicPackage() throws Exception {
        return choosePackage(0, 0);
    }
}
