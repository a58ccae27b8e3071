package com.telvarix.vsetv.android;

/**
 * Output target for Logger, with ordered severity levels.
 */
public interface LogBackend
{

    public static enum Level
    {
        TRACE(1),
        DEBUG(2),
        INFO(3),
        WARNING(4),
        ERROR(5),
        FATAL(6);

        private int level;

        public final boolean isEnabledFor(Level level2)
        {
            // True when this level's number is at most the argument's. For example,
            // INFO.isEnabledFor(ERROR) compares 3 with 5 and is true, while the reverse is false.
            return level <= level2.level;
        }

        private Level(int level)
        {
            this.level = level;
        }
    }


    public abstract void log(Level level, String message);

    public abstract void log(Level level, String message, Throwable th);

    public abstract boolean isEnabled(Level level);
}
