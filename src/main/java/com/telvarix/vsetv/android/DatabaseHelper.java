/*
 * Defines the SQLite schema of vsetv.db: tables for channels, programs, schedules, packages,
 * favorites, sort order and remote numbers, plus three views and their indexes. upgradeTables runs
 * version-specific steps and then calls createTables. Every statement in createTables uses IF NOT
 * EXISTS, so it can run over an existing database without error and only adds what is missing.
 */
package com.telvarix.vsetv.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class DatabaseHelper extends AppDatabaseHelper
{

    public DatabaseHelper(Context ctx)
    {
        super(ctx, "vsetv.db");
    }

    @Override
    public final void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Rebuilds i_program_channel by dropping it and letting createIndexes create it again with
        // its current definition.
        if (oldVersion < 2 && newVersion == 2)
        {
            db.execSQL("DROP INDEX i_program_channel;");
            createIndexes(db);
        }

        // Runs on any upgrade that ends at version 3. Dropping scheduled_programs lets
        // createTables recreate it, because CREATE VIEW IF NOT EXISTS would otherwise keep the old
        // definition.
        if (newVersion == 3)
        {
            db.execSQL("DROP VIEW IF EXISTS scheduled_programs");
            db.execSQL("CREATE TABLE IF NOT EXISTS sort_order (_id INTEGER PRIMARY KEY, channel INTEGER NOT NULL)");
        }
        createTables(db);
    }

    @Override
    public final void createTables(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE IF NOT EXISTS channels (_id INTEGER PRIMARY KEY, name VARCHAR, icon_src VARCHAR)");
        db.execSQL("CREATE TABLE IF NOT EXISTS programs (_id VARCHAR PRIMARY KEY, name VARCHAR, channel INTEGER, category VARCHAR," +
                "description VARCHAR,start INTEGER,stop INTEGER, genre VARCHAR, image VARCHAR,year VARCHAR,country VARCHAR,catalog_id VARCHAR)");
        db.execSQL("CREATE TABLE IF NOT EXISTS schedules (_id VARCHAR PRIMARY KEY, name VARCHAR, channel INTEGER," +
                "category VARCHAR,description VARCHAR,start VARCHAR(16),stop VARCHAR(16), genre VARCHAR, image VARCHAR,year VARCHAR,country VARCHAR,catalog_id VARCHAR)");
        db.execSQL("CREATE TABLE IF NOT EXISTS packages (_id INTEGER PRIMARY KEY, name VARCHAR, region VARCHAR,group_id INTEGER, group_name VARCHAR,image VARCHAR)");
        db.execSQL("CREATE TABLE IF NOT EXISTS package_channels (_id INTEGER PRIMARY KEY, channel_id INTEGER, package_id INTEGER, preselected TEXT, favorite TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS favorites (_id INTEGER PRIMARY KEY, when_added DATETIME DEFAULT CURRENT_TIMESTAMP)");
        db.execSQL("CREATE TABLE IF NOT EXISTS sort_order (_id INTEGER PRIMARY KEY, channel INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS remote_number (_id INTEGER PRIMARY KEY, r_number INTEGER, channel INTEGER UNIQUE)");
        db.execSQL("CREATE VIEW IF NOT EXISTS channels_with_fav AS SELECT c._id, c.name, c.icon_src, f._id AS favorite, f.when_added AS favorite_when FROM channels AS c LEFT OUTER JOIN favorites AS f ON (c._id = f._id)");
        // scheduled is 1 when a schedule row shares the program's _id and null otherwise. The
        // remote join uses remote_number._id, which ChannelProvider sets equal to the channel id.
        db.execSQL("CREATE VIEW IF NOT EXISTS scheduled_programs AS SELECT p.*, (p._id=s._id) as scheduled, r.r_number AS r_number from programs as p " +
                "LEFT OUTER JOIN schedules AS s USING (_id)" +
                "LEFT OUTER JOIN remote_number AS r ON (p.channel = r._id);");
        // Lists every program with its schedule _id or 'no_schedule', then appends schedules that
        // have no matching program, tagged 'no_actual_prog'. UNION ALL pairs columns by position,
        // so programs and schedules must keep the same twelve columns in the same order.
        db.execSQL("CREATE VIEW IF NOT EXISTS details_programs AS " +
                "SELECT p.*, ifnull(s._id,'no_schedule') as scheduled from programs as p " +
                "LEFT OUTER JOIN schedules AS s USING (_id)" +
                "UNION ALL " +
                "SELECT s.*, 'no_actual_prog' as scheduled from schedules as s " +
                "LEFT OUTER JOIN programs AS p USING (_id) WHERE p._id is null;");

        createIndexes(db);
        db.execSQL("CREATE INDEX IF NOT EXISTS i_package_channels_package ON package_channels(package_id ASC)");
        db.execSQL("CREATE INDEX IF NOT EXISTS i_package_channels_channel ON package_channels(channel_id ASC)");
    }

    /**
     * Shared by createTables and the version 2 upgrade, so both build the same program and
     * schedule indexes on channel, start and stop.
     */
    private static void createIndexes(SQLiteDatabase db)
    {
        db.execSQL("CREATE INDEX IF NOT EXISTS i_program_channel ON programs(channel ASC)");
        db.execSQL("CREATE INDEX IF NOT EXISTS i_program_start ON programs(start ASC)");
        db.execSQL("CREATE INDEX IF NOT EXISTS i_program_stop ON programs(stop ASC)");
        db.execSQL("CREATE INDEX IF NOT EXISTS i_schedule_start ON schedules(start ASC)");
        db.execSQL("CREATE INDEX IF NOT EXISTS i_schedule_stop ON schedules(stop ASC)");
    }

}
