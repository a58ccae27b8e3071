/*
 * Tests the app database: the schema a new install gets, the logger it writes through, and the
 * upgrade from version 2. assertVersion3 checks the version number. It then compares the sorted,
 * comma-joined names of all tables and views with ALL, leaving out SQLite's own tables and
 * android_metadata, so any added or missing table or view fails the check.
 */
package com.telvarix.vsetv.android;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    /**
     * Every table and view of version 3, sorted by name.
     */
    private static final String ALL = "channels,channels_with_fav,details_programs,favorites,package_channels,packages,programs,"
            + "remote_number,scheduled_programs,schedules,sort_order";

    private static void assertVersion3(SQLiteDatabase db) {
        assertEquals(3, db.getVersion());
        Cursor c = db.rawQuery("select group_concat(name) from (select name from sqlite_master"
                + " where type in ('table', 'view') and name not like '%sqlite%' and name != 'android_metadata' order by name)", null);
        c.moveToFirst();
        assertEquals(ALL, c.getString(0));
        c.close();
    }

    /** Job 3: a new database is made at version 3 with every table and view. */
    @Test
    public void newDatabaseHasAllTablesAndViews() {
        assertVersion3(AppFixture.db());
    }

    /** The database's logger writes array arguments, primitive ones included. */
    @Test
    public void loggerWritesArrayArguments() {
        // Array arguments, an int array included, fill the placeholders.
        LoggerFactory.getLogger(DatabaseTest.class).info("{} and {}", new int[] {1, 2}, new String[] {"a"});
        // The message is logged under the class's simple name.
        assertEquals("[1, 2] and [a]", ShadowLog.getLogsForTag("DatabaseTest").get(0).msg);
    }

    /** Job 3: a version 2 database gets the sort order and the new schedule view, keeping My TV. */
    @Test
    public void version2DatabaseIsUpgraded() {
        // Closes the shared helper before its file is deleted and rebuilt.
        DatabaseHelperLocator.getHelper(AppFixture.app(), DatabaseHelper.class).close();
        File file = AppFixture.app().getDatabasePath("vsetv.db");
        SQLiteDatabase.deleteDatabase(file);
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String table : new String[] {"programs", "schedules"}) {
            // Both old tables hold the same row id, so that programme counts as scheduled.
            old.execSQL("CREATE TABLE " + table + " (_id VARCHAR PRIMARY KEY, name VARCHAR, channel INTEGER, start VARCHAR, stop VARCHAR)");
            old.execSQL("INSERT INTO " + table + " VALUES ('7', 'Vesti', 2, '2030-01-01T20:00', '2030-01-01T21:00')");
        }
        // The version 2 view has no remote number column.
        old.execSQL("CREATE VIEW scheduled_programs AS SELECT p.*, (p._id=s._id) as scheduled from programs as p"
                + " LEFT OUTER JOIN schedules AS s USING (_id)");
        old.setVersion(2);
        old.close();

        // A fresh helper opens the version 2 file and upgrades it.
        SQLiteDatabase db = new DatabaseHelper(AppFixture.app()).getWritableDatabase();
        assertVersion3(db);
        Cursor c = db.rawQuery("select * from scheduled_programs", null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(c.getColumnIndexOrThrow("scheduled")));
        // The upgraded view adds r_number, which is null for a channel without a number.
        assertTrue(c.isNull(c.getColumnIndexOrThrow("r_number")));
        c.close();
    }
}
