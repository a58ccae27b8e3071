/*
 * Tests the JSON import steps by feeding a literal array through ResponseReader into each step's
 * parse and insert pair, then checks the rows with SQL. A third test runs a full refresh against
 * the stub server switched to failing. It checks that the error dialog shows, the splash closes
 * and the stored data is untouched.
 */
package com.telvarix.vsetv.android;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.ContentValues;

import com.telvarix.vsetv.stub.TvServer;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    /**
     * Reads one top-level array and hands each element to the step. Each element gets a fresh
     * ContentValues so keys from one object never carry into the insert of the next. The context
     * is set before the first parse, and the reader is closed off with endArray after the last
     * element.
     */
    private static void importAll(ImportStep step, String json) throws Exception {
        step.setContext(AppFixture.app());
        ResponseReader reader = new ResponseReader(new StringReader(json));
        reader.beginArray();
        while (reader.hasNext()) {
            ContentValues values = new ContentValues();
            step.parse(reader, values);
            step.insert(values);
        }
        reader.endArray();
    }

    /** Packages: unknown keys are skipped whatever they hold, and an "id" after the channel list still links the channels. */
    @Test
    public void packageStepSkipsUnknownKeysAndTakesLateId() throws Exception {
        // The unknown keys "extra", "rank" and "tags" hold nested arrays and objects, so the
        // skipper must balance brackets of both kinds. "id" 9 arrives only after the channel list,
        // yet the package_channels row must still carry package id 9. The second object has an
        // empty channel list and no group_id.
        importAll(new ChannelParser(), "[{\"extra\":{\"a\":[1,{\"b\":[2]}]},\"name\":\"Mini\",\"group_id\":\"1\","
                + "\"channel\":[{\"channel@id\":\"4\",\"rank\":[1,{\"c\":2}],\"channel@favorite\":\"yes\",\"channel@auto\":\"no\"}],"
                + "\"tags\":[\"x\",{\"y\":[]}],\"id\":\"9\"},{\"id\":\"10\",\"name\":\"Next\",\"channel\":[]}]");
        // The inner select orders by _id so group_concat joins the packages in a fixed order.
        assertEquals("9 Mini|10 Next", AppFixture.query("select group_concat(_id || ' ' || name, '|') from (select * from packages order by _id)"));
        // Exactly one link row is expected: "yes" under favorite is stored as 1 and "no" under
        // auto as preselected 0.
        assertEquals("4 9 1 0", AppFixture.query("select channel_id || ' ' || package_id || ' ' || favorite || ' ' || preselected from package_channels"));
    }

    /** Programmes: the genre list is stored sorted as "a, b", other lists and objects are skipped. */
    @Test
    public void programmeStepStoresSortedGenres() throws Exception {
        // The genre array arrives as drama then comedy and must be stored sorted. The rating
        // object with its nested array is skipped without storing anything.
        importAll(new PackageInfoTask("1"), "[{\"id\":\"77\",\"name\":\"Show\",\"rating\":{\"imdb\":[7,{\"x\":1}]},"
                + "\"genre\":[\"drama\",\"comedy\"],\"channel\":\"3\",\"start\":\"2024-05-01T10:00\",\"catalog_id\":\"501\"}]");
        assertEquals("Show|comedy, drama|3|2024-05-01T10:00|501",
                AppFixture.query("select name || '|' || genre || '|' || channel || '|' || start || '|' || catalog_id from programs where _id = '77'"));
    }

    /** A failed download during a refresh shows the network error and leaves the stored data as it was. */
    @Test
    public void failedRefreshKeepsData() throws Exception {
        AppFixture.basicPackage();
        // Snapshot of the programme count, the latest programme stop and the package count,
        // compared again after the failed refresh.
        String before = AppFixture.query("select (select count(*) || ',' || max(stop) from programs) || ',' || (select count(*) from packages)");
        tab_activity main = AppFixture.mainScreen();
        // Clears the recorded dialogs so the latest alert found below can only come from this
        // refresh.
        ShadowAlertDialog.reset();
        // The flag is reset in the finally block so later tests get a working server even if the
        // wait below times out.
        TvServer.failing = true;
        try {
            main.onOptionsItemSelected(new RoboMenuItem(R.id.update));
            // A one-element array lets the lambda store the dialog, since captured locals must be
            // effectively final.
            AlertDialog[] error = new AlertDialog[1];
            AppFixture.waitFor(() -> (error[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && error[0].isShowing());
        } finally {
            TvServer.failing = false;
        }
        // The splash dialog shown during the refresh must be closed again after the error.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof SplashDialog && d.isShowing()));
        assertEquals(before, AppFixture.query("select (select count(*) || ',' || max(stop) from programs) || ',' || (select count(*) from packages)"));
    }
}
