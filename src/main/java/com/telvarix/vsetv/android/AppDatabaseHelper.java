/*
 * Adapts SQLiteOpenHelper's create and upgrade callbacks to a per-thread connection source. Each
 * callback registers its database as this thread's connection when none is registered yet, runs
 * the subclass's createTables or upgradeTables, and then unregisters it. The constructor builds
 * the logger and a ThreadConnectionSource bound to this helper. Close closes the database and
 * disables that source; after that, getConnectionSource still returns the source but logs an
 * error.
 */
package com.telvarix.vsetv.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.sql.SQLException;

public abstract class AppDatabaseHelper extends SQLiteOpenHelper
{
    private Logger logger;
    private ThreadConnectionSource connectionSource;
    private volatile boolean open;

    public AppDatabaseHelper(Context context, String databaseName)
    {
        // Passes schema version 3 with no cursor factory, so opening a database stored at a lower
        // version makes SQLiteOpenHelper call onUpgrade with that old version and 3.
        super(context, databaseName, null, 3);
        logger = LoggerFactory.getLogger(getClass());
        connectionSource = new ThreadConnectionSource(this);
        open = true;
    }

    private ConnectionSource getConnectionSource()
    {
        if (!open)
        {
            logger.error(new IllegalStateException(), "Getting connectionSource called after closed");
        }
        return connectionSource;
    }

    public abstract void createTables(SQLiteDatabase db);

    public abstract void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion);

    @Override
    public final void onCreate(SQLiteDatabase sqLiteDatabase)
    {
        boolean saved = false;
        ConnectionSource connectionsource = getConnectionSource();
        Connection connection = connectionsource.getConnection();
        // A connection already saved on this thread is reused and left in place; only a connection
        // saved here is cleared afterwards, which the saved flag records.
        if (connection == null)
        {
            connection = new SqliteConnection(sqLiteDatabase);
            try
            {
                connectionsource.save(connection);
                saved = true;
            }
            catch (SQLException sqlexception)
            {
                throw new IllegalStateException("Could not save special connection", sqlexception);
            }
        }
        try
        {
            createTables(sqLiteDatabase);
        }
        finally
        {
            // Runs even when createTables throws, so the thread-local entry saved above is not
            // left behind for later calls on this thread.
            if (saved)
            {
                connectionsource.clear(connection);
            }
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion)
    {
        boolean saved = false;
        ConnectionSource connectionsource = getConnectionSource();
        Connection connection = connectionsource.getConnection();
        if (connection == null)
        {
            connection = new SqliteConnection(sqLiteDatabase);
            try
            {
                connectionsource.save(connection);
                saved = true;
            }
            catch (SQLException e)
            {
                throw new IllegalStateException("Could not save special connection", e);
            }
        }
        try
        {
            upgradeTables(sqLiteDatabase, oldVersion, newVersion);
        }
        finally
        {
            if (saved)
            {
                connectionsource.clear(connection);
            }
        }
    }

    @Override
    public void close()
    {
        super.close();
        connectionSource.disable();
        open = false;
    }
}
