/*
 * Concrete database type for SQLite, adding nothing to BaseDbType.
 */
package com.telvarix.vsetv.android;

public final class SqliteDatabaseType extends BaseDbType
    implements DatabaseType
{
}
