/*
 * Formats messages with {} placeholders and sends them to a LogBackend, skipping all formatting
 * when the backend reports the level disabled.
 */
package com.telvarix.vsetv.android;

import java.util.Arrays;

/**
 * Builds the message string lazily, only when the level is enabled.
 */
public final class Logger
{
    private static final int PLACEHOLDER_LENGTH = "{}".length();

    private final LogBackend backend;

    public Logger(LogBackend backend)
    {
        this.backend = backend;
    }

    private void log(LogBackend.Level level, Throwable t, String format, Object[] args)
    {
        if (backend.isEnabled(level))
        {
            StringBuilder sb = new StringBuilder(128);
            int argIndex = 0;
            int argIdx;
            int idx = 0;
            // Each {} takes the next argument in order; placeholders beyond the arguments are
            // dropped and extra arguments are ignored. For example, "a {} b {}" with args {5}
            // yields "a 5 b ".
            while ((argIdx = format.indexOf("{}", idx)) != -1)
            {
                sb.append(format.substring(idx, argIdx));
                idx = argIdx + PLACEHOLDER_LENGTH;

                if (argIndex < args.length)
                {
                    Object arg = args[argIndex];
                    if (arg != null && arg.getClass().isArray())
                    {
                        // Wrapped so that arrays of primitives are written too.
                        String array = Arrays.deepToString(new Object[] { arg });
                        // deepToString of the one-element wrapper gives, for example, [[1, 2]];
                        // trimming the outer brackets leaves [1, 2].
                        sb.append(array, 1, array.length() - 1);
                    }
                    else
                    {
                        // A null argument is written as null.
                        sb.append(arg);
                    }
                    argIndex++;
                }
            }
            sb.append(format.substring(idx));
            format = sb.toString();
            // A throwable goes to the three-argument backend call; info and the two-argument error
            // pass null.
            if (t == null)
            {
                backend.log(level, format);
            }
            else
            {
                backend.log(level, format, t);
            }
        }
    }

    public final void info(String msg, Object... args)
    {
        log(LogBackend.Level.INFO, null, msg, args);
    }

    public final void error(String msg, Object... args)
    {
        log(LogBackend.Level.ERROR, null, msg, args);
    }

    public final void error(Throwable ex, String msg, Object... args)
    {
        log(LogBackend.Level.ERROR, ex, msg, args);
    }

}
