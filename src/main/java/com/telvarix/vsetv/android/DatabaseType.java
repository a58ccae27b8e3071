/*
 * Empty marker interface for database type classes.
 */
package com.telvarix.vsetv.android;

public interface DatabaseType
{
}
