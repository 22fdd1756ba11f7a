package org.quarira.sdk.util;

import android.util.Log;

import java.util.Arrays;

/**
 * Logs under the caller's tag. The message is a format when args are given; a Throwable as the
 * last arg is logged with its stack trace.
 */
public class LOG {

    public static void d(String tag, String msg, Object... args) {
        Throwable t = throwable(args);
        Log.d(tag, format(msg, args, t), t);
    }

    public static void i(String tag, String msg, Object... args) {
        Throwable t = throwable(args);
        Log.i(tag, format(msg, args, t), t);
    }

    public static void e(String tag, String msg, Object... args) {
        Throwable t = throwable(args);
        Log.e(tag, format(msg, args, t), t);
    }

    private static Throwable throwable(Object[] args) {
        if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
            return (Throwable) args[args.length - 1];
        }
        return null;
    }

    private static String format(String msg, Object[] args, Throwable t) {
        int count = t == null ? args.length : args.length - 1;
        if (count == 0) {
            return String.valueOf(msg);
        }
        return String.format(msg, Arrays.copyOf(args, count));
    }
}
