/*
 * Thin static wrappers over android.util.Log at debug, info and error levels, each using the
 * simple name of the class passed in as the log tag.
 */
package net.peltarel.android.licensing;

import android.util.Log;

/**
 * Logging for the licensing library over android.util.Log, tagged with the calling class.
 */
public final class Logger {
    /**
     * Constant flags that callers can test before logging; the methods below never read them.
     */
    public static final boolean DEBUG = true;
    public static final boolean INFO = true;
    public static final boolean ERROR = true;

    private Logger() {
    }

    public static void d(String message, Class<?> cls) {
        Log.d(cls.getSimpleName(), message);
    }

    public static void i(String message, Class<?> cls) {
        Log.i(cls.getSimpleName(), message);
    }

    public static void e(String message, Class<?> cls) {
        Log.e(cls.getSimpleName(), message);
    }

    public static void e(String message, Throwable tr, Class<?> cls) {
        Log.e(cls.getSimpleName(), message, tr);
    }
}
