/*
 * Builds a Logger whose backend writes to the Android log, tagged with the class's simple name.
 */
package com.telvarix.vsetv.android;

import android.util.Log;

/**
 * Creates loggers that write to the Android log under the class's simple name.
 */
public final class LoggerFactory {
    private LoggerFactory() {
    }

    public static Logger getLogger(Class<?> cls) {
        final String tag = cls.getSimpleName();
        return new Logger(new LogBackend() {
            @Override
            public void log(Level level, String message) {
                // The Android priority is VERBOSE (2) plus the level's ordinal, so the first Level
                // constant logs at 2 and the third at 4.
                Log.println(Log.VERBOSE + level.ordinal(), tag, message);
            }

            @Override
            public void log(Level level, String message, Throwable th) {
                // The stack trace is appended to the message and logged at the same level.
                log(level, message + '\n' + Log.getStackTraceString(th));
            }

            @Override
            public boolean isEnabled(Level level) {
                // Whether a level is enabled is decided by INFO.isEnabledFor, not by the Android
                // log's own settings.
                return Level.INFO.isEnabledFor(level);
            }
        });
    }
}
