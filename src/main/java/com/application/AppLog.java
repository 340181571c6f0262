/*
 * Static wrappers over android.util.Log. Overloads without a tag use the fixed tag AppLog.
 * Overloads that take varargs pass the message through format, so it is logged verbatim with no
 * args and treated as a String.format pattern with args. Many methods are aliases that differ only
 * in name and write at the same Log level, so picking one over another changes nothing but the
 * call site.
 */
package com.application;

import android.util.Log;

/**
 * 应用日志：所有调用经 android.util.Log 输出
 */
public class AppLog {

    private static final String TAG = "AppLog";

    /**
     * Checks Log.isLoggable for the fixed tag only, not for tags passed to the tagged overloads;
     * none of the logging methods here consult it.
     */
    public static boolean isDebugEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void debug(String msg) {
        // String.valueOf turns a null message into the text null before it reaches Log.
        Log.d(TAG, String.valueOf(msg));
    }

    public static void debug(String tag, String msg, Object... args) {
        Log.d(tag, format(msg, args));
    }

    public static void debug(String tag, String msg, Throwable t, Object... args) {
        Log.d(tag, format(msg, args), t);
    }

    public static void debugf(String msg, Object... args) {
        Log.d(TAG, format(msg, args));
    }

    public static void debugError(String tag, String msg, Throwable t, Object... args) {
        Log.d(tag, format(msg, args), t);
    }

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void info(String tag, String msg, Object... args) {
        Log.i(tag, format(msg, args));
    }

    public static void warn(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void warn(String tag, String msg, Object... args) {
        Log.w(tag, format(msg, args));
    }

    public static void warn(String tag, String msg, Throwable t, Object... args) {
        Log.w(tag, format(msg, args), t);
    }

    public static void error(String tag, String msg, Object... args) {
        Log.e(tag, format(msg, args));
    }

    public static void error(String tag, String msg, Throwable t, Object... args) {
        Log.e(tag, format(msg, args), t);
    }

    public static void e(String tag, String msg, Throwable t, Object... args) {
        Log.e(tag, format(msg, args), t);
    }

    public static void exception(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }

    public static void logException(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }

    public static void logError(String tag, String msg, Throwable t, Object... args) {
        Log.e(tag, format(msg, args), t);
    }

    public static void errorMessage(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void log(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void log(String tag, String msg, Object... args) {
        Log.i(tag, format(msg, args));
    }

    public static void logf(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void logInfo(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void logTag(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void logTagf(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void trace(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    /**
     * With no args the message is used as is, so a literal % in it is not interpreted. With args
     * String.format applies: format("id=%d", 7) gives "id=7", while a malformed pattern or a null
     * msg throws.
     */
    private static String format(String msg, Object... args) {
        return args == null || args.length == 0 ? String.valueOf(msg) : String.format(msg, args);
    }
}
