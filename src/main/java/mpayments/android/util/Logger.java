/*
 * Writes through android.util.Log, using a default tag when none is given. The debug-level
 * spellings debug, d, log(String), debugWithTag, verbose and info all end in debug, which checks
 * the static flag. The error spellings and the Throwable overloads end in Log.e without any check.
 * log(String) and log(Throwable) therefore write at different levels.
 */
package mpayments.android.util;

import android.util.Log;

/**
 * The library's log. Debug messages are written only while debug mode is on; errors always are.
 * The call sites use several spellings of the same two levels, so each spelling hands on to one
 * body.
 */
public final class Logger {

    private static final String DEFAULT_TAG = "mpayments";

    /**
     * Off by default, so nothing below error level is written until setDebugModeEnabled(true) is
     * called.
     */
    private static boolean debugModeEnabled = false;

    private Logger() {
    }

    public static void setDebugModeEnabled(boolean enabled) {
        debugModeEnabled = enabled;
    }

    public static void debug(String message, String tag) {
        if (debugModeEnabled) {
            // A null tag falls back to DEFAULT_TAG, and String.valueOf writes a null message as
            // the text "null".
            Log.d(tag == null ? DEFAULT_TAG : tag, String.valueOf(message));
        }
    }

    public static void debug(String message) {
        debug(message, DEFAULT_TAG);
    }

    public static void d(String message, String tag) {
        debug(message, tag);
    }

    public static void d(String message) {
        debug(message, DEFAULT_TAG);
    }

    public static void log(String message, String tag) {
        debug(message, tag);
    }

    public static void log(String message) {
        debug(message, DEFAULT_TAG);
    }

    public static void debugWithTag(String message, String tag) {
        debug(message, tag);
    }

    public static void verbose(String message) {
        debug(message, DEFAULT_TAG);
    }

    public static void info(String message, String tag) {
        debug(message, tag);
    }

    public static void error(String message, String tag) {
        Log.e(tag == null ? DEFAULT_TAG : tag, String.valueOf(message));
    }

    public static void error(String message) {
        error(message, DEFAULT_TAG);
    }

    public static void e(String message, String tag) {
        error(message, tag);
    }

    public static void error(Throwable throwable) {
        // Passing the throwable as the third argument adds its stack trace to the entry.
        Log.e(DEFAULT_TAG, String.valueOf(throwable), throwable);
    }

    /**
     * Unlike log(String), this overload writes at error level and does not depend on debug mode.
     */
    public static void log(Throwable throwable) {
        error(throwable);
    }

    public static void logException(Throwable throwable) {
        error(throwable);
    }
}
