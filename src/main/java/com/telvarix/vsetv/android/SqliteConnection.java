package com.telvarix.vsetv.android;

import android.database.sqlite.SQLiteDatabase;

/**
 * Sqlite connection class which is thin wrapper around an underlying sqlite database object.
 */
public final class SqliteConnection
    implements Connection
{
    private final SQLiteDatabase database;
    private final boolean ready;

    /**
     * Wraps the database without opening or closing it.
     */
    public SqliteConnection(SQLiteDatabase db)
    {
        database = db;
        ready = true;
    }
}
