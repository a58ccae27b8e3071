/*
 * Keeps at most one saved connection per thread in a ThreadLocal, with a reference count so that
 * nested saves of the same connection can be undone one by one.
 */
package com.telvarix.vsetv.android;

import java.sql.SQLException;

public abstract class BaseConnectionSource implements ConnectionSource
{

    protected boolean saved = false;
    public ThreadLocal<SavedConnection> connections;

    public BaseConnectionSource()
    {
        connections = new ThreadLocal<SavedConnection>();
    }

    @Override
    public final Connection getConnection()
    {
        SavedConnection savedconnection = connections.get();
        if (savedconnection == null)
        {
            return null;
        } else
        {
            return savedconnection.connection;
        }
    }

    /**
     * Returns true only when it stores a new entry with refCount 1. Saving the same connection
     * again increments refCount and returns false, and saving a different one throws SQLException.
     * For example, save(c) followed by save(c) gives refCount 2 and returns true, then false.
     */
    protected final boolean saveConnection(Connection connection)
        throws SQLException
    {
        SavedConnection savedconnection = connections.get();
        boolean flag = false;
        if (savedconnection != null)
        {
            if (savedconnection.connection != connection)
            {
                throw new SQLException("trying to save connection " + connection + " but already have saved connection " + savedconnection.connection);
            }
            savedconnection.refCount++;
        } else
        {
            saved = true;
            connections.set(new SavedConnection(connection));
            flag = true;
        }
        return flag;
    }

    public static final class SavedConnection
    {

        public final Connection connection;
        public int refCount;

        public SavedConnection(Connection connection)
        {
            this.connection = connection;
            refCount = 1;
        }
    }

}
