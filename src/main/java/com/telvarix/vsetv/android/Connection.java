package com.telvarix.vsetv.android;

/**
 * Marker interface for connections.
 */
public interface Connection
{
    /**
     * A single shared monitor, the same object for every implementation.
     */
    public static final Object lock = new Object();
}
