/*
 * Empty final class used as a shared holder by BaseDbType.
 */
package com.telvarix.vsetv.android;

public final class SequenceHolder
{
}
