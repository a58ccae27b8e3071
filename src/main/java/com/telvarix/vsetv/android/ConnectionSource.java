/*
 * Contract for a per-thread connection: getConnection reads it, save registers it and clear
 * releases it.
 */
package com.telvarix.vsetv.android;

import java.sql.SQLException;

public interface ConnectionSource
{

    public abstract Connection getConnection();

    public abstract boolean save(Connection connection)
        throws SQLException;

    public abstract void clear(Connection connection);
}
