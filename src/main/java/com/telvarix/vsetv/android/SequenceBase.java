/*
 * Abstract database type base with a shared sequence name suffix.
 */
package com.telvarix.vsetv.android;

public abstract class SequenceBase implements DatabaseType
{
    protected static String sequenceSuffix = "_id_seq";
}
