/*
 * Abstract database type base holding one shared static SequenceHolder.
 */
package com.telvarix.vsetv.android;

public abstract class BaseDbType extends SequenceBase
    implements DatabaseType
{
    private static final SequenceHolder holder = new SequenceHolder();
}
