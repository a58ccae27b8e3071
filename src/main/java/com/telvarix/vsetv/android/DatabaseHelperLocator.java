/*
 * Caches one helper in static fields and returns it while the caller's application context and the
 * requested class still match; otherwise it builds a new one by reflection.
 */
package com.telvarix.vsetv.android;

import android.content.Context;

/**
 * Keeps one database helper per application, so every caller shares one database and its
 * transactions.
 */
public final class DatabaseHelperLocator {
    private static Context owner;
    private static AppDatabaseHelper helper;

    private DatabaseHelperLocator() {
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T extends AppDatabaseHelper> T getHelper(Context context, Class<T> helperClass) {
        Context application = context.getApplicationContext();
        // A request for a class that the cached helper is not an instance of replaces the cache.
        if (helper == null || owner != application || !helperClass.isInstance(helper)) {
            try {
                // The class needs a public constructor taking a Context; it gets the application
                // context, not the caller's.
                helper = helperClass.getConstructor(Context.class).newInstance(application);
            } catch (Exception e) {
                throw new IllegalStateException("Could not create " + helperClass, e);
            }
            owner = application;
        }
        return (T) helper;
    }
}
