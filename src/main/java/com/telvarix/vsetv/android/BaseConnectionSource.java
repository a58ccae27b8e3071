package com.telvarix.vsetv.android;

import java.sql.SQLException;

public abstract class BaseConnectionSource implements ConnectionSource
{

    protected boolean saved = false;
    public ThreadLocal connections;

    public BaseConnectionSource()
    {
        connections = new ThreadLocal();
    }

    @Override
    public final Connection getConnection()
    {
        SavedConnection savedconnection = (SavedConnection)connections.get();
        if (savedconnection == null)
        {
            return null;
        } else
        {
            return savedconnection.connection;
        }
    }

    protected final boolean saveConnection(Connection connection)
        throws SQLException
    {
        SavedConnection savedconnection;
        boolean flag;
        savedconnection = (SavedConnection)connections.get();
        flag = false;
        if (savedconnection != null)
        {
            if (savedconnection.connection != connection)
            {
                throw new SQLException((new StringBuilder()).append("trying to save connection ").append(connection).append(" but already have saved connection ").append(savedconnection.connection).toString());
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
