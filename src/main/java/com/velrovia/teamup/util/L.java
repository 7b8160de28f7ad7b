package com.velrovia.teamup.util;

import android.util.Log;

import java.text.MessageFormat;
import java.util.Arrays;

/**
 * Static logging over {@link android.util.Log}. The tag is the simple name of the calling class and
 * the message starts with the calling method, both taken from the stack trace. With arguments the
 * message is a {@link MessageFormat} pattern ({0}, {1}, ...); without arguments it is logged as it
 * is. Needs no Context, so it can be used from static initializers.
 */
public final class L {

    private L() {
    }

    public static void v(String fmt, Object... args) {
        log(Log.VERBOSE, null, fmt, args);
    }

    public static void v(Throwable t, String fmt, Object... args) {
        log(Log.VERBOSE, t, fmt, args);
    }

    public static void d(String fmt, Object... args) {
        log(Log.DEBUG, null, fmt, args);
    }

    public static void d(Throwable t, String fmt, Object... args) {
        log(Log.DEBUG, t, fmt, args);
    }

    public static void i(String fmt, Object... args) {
        log(Log.INFO, null, fmt, args);
    }

    public static void i(Throwable t, String fmt, Object... args) {
        log(Log.INFO, t, fmt, args);
    }

    public static void w(String fmt, Object... args) {
        log(Log.WARN, null, fmt, args);
    }

    public static void w(Throwable t, String fmt, Object... args) {
        log(Log.WARN, t, fmt, args);
    }

    public static void e(String fmt, Object... args) {
        log(Log.ERROR, null, fmt, args);
    }

    public static void e(Throwable t, String fmt, Object... args) {
        log(Log.ERROR, t, fmt, args);
    }

    public static void wtf(String fmt, Object... args) {
        log(Log.ASSERT, null, fmt, args);
    }

    public static void wtf(Throwable t, String fmt, Object... args) {
        log(Log.ASSERT, t, fmt, args);
    }

    private static void log(int priority, Throwable t, String fmt, Object... args) {
        StackTraceElement caller = findCaller();
        String tag = caller != null ? tagOf(caller.getClassName()) : "TeamUp";
        String message = format(fmt, args);
        if (caller != null) {
            message = caller.getMethodName() + ": " + message;
        }

        switch (priority) {
            case Log.VERBOSE:
                Log.v(tag, message, t);
                break;
            case Log.DEBUG:
                Log.d(tag, message, t);
                break;
            case Log.INFO:
                Log.i(tag, message, t);
                break;
            case Log.WARN:
                Log.w(tag, message, t);
                break;
            case Log.ERROR:
                Log.e(tag, message, t);
                break;
            default:
                Log.wtf(tag, message, t);
                break;
        }
    }

    /**
     * Without arguments the pattern is returned unchanged, so quotes and braces survive. A pattern
     * MessageFormat cannot parse is logged with its arguments appended.
     */
    static String format(String fmt, Object... args) {
        if (fmt == null) {
            return "null";
        }
        if (args == null || args.length == 0) {
            return fmt;
        }
        try {
            return MessageFormat.format(fmt, args);
        } catch (IllegalArgumentException e) {
            return fmt + " " + Arrays.toString(args);
        }
    }

    /**
     * The first stack frame outside this class.
     */
    private static StackTraceElement findCaller() {
        String name = L.class.getName();
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            if (!name.equals(element.getClassName())) {
                return element;
            }
        }
        return null;
    }

    /**
     * "com.example.Foo$Bar" gives "Foo".
     */
    private static String tagOf(String className) {
        String simple = className.substring(className.lastIndexOf('.') + 1);
        int inner = simple.indexOf('$');
        return inner > 0 ? simple.substring(0, inner) : simple;
    }
}
