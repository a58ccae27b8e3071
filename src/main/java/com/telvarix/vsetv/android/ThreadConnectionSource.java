/*
 * Per-thread connection source used by AppDatabaseHelper. save defers to the reference-counted
 * store in BaseConnectionSource and clear undoes it, so every save needs one matching clear on the
 * same thread.
 */
package com.telvarix.vsetv.android;

import android.database.sqlite.SQLiteOpenHelper;

import java.sql.SQLException;

public class ThreadConnectionSource extends BaseConnectionSource implements ConnectionSource
{
    private static final Logger logger = LoggerFactory.getLogger(ThreadConnectionSource.class);
    private Connection pendingConnection = null;
    private final SQLiteOpenHelper helper;
    private volatile boolean open = true;
    private final DatabaseType dbType = new SqliteDatabaseType();

    public ThreadConnectionSource(SQLiteOpenHelper helper)
    {
        this.helper = helper;
    }

    @Override
    public final boolean save(Connection connection) throws SQLException
    {
        return saveConnection(connection);
    }

    @Override
    public final void clear(Connection connection)
    {
        // Clearing with nothing saved, or with a different connection, only logs an error and
        // leaves the entry unchanged.
        SavedConnection savedconnection = connections.get();
        if (savedconnection == null)
        {
            logger.error("no connection has been saved when clear() called");
        } else
        if (savedconnection.connection != connection)
        {
            logger.error("connection saved {} is not the one being cleared {}", savedconnection.connection, connection);
        } else
        {
            savedconnection.refCount--;
            // The thread-local entry is removed only when the count reaches zero; for example,
            // after two saves the first clear leaves refCount 1.
            if (savedconnection.refCount == 0)
            {
                connections.set(null);
                return;
            }
        }
    }

    public final void disable()
    {
        open = false;
    }
}
