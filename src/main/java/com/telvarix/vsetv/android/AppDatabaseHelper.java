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

    public abstract void createTables(SQLiteDatabase sqlitedatabase);

    public abstract void upgradeTables(SQLiteDatabase sqlitedatabase, int i, int j);

    @Override
    public final void onCreate(SQLiteDatabase sqLiteDatabase)
    {
        boolean flag = false;
        ConnectionSource connectionsource = getConnectionSource();
        Connection connection = connectionsource.getConnection();
        if (connection == null)
        {
            connection = new SqliteConnection(sqLiteDatabase);
            try
            {
                connectionsource.save(connection);
                flag = true;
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
            if (flag)
            {
                connectionsource.clear2(connection);
            }
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion)
    {
        boolean flag = false;
        ConnectionSource connectionsource = getConnectionSource();
        Connection connection = connectionsource.getConnection();
        if (connection == null)
        {
            connection = new SqliteConnection(sqLiteDatabase);
            try
            {
                connectionsource.save(connection);
                flag = true;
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
            if (flag)
            {
                connectionsource.clear2(connection);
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
