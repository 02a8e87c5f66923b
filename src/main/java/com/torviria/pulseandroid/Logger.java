package com.torviria.pulseandroid;

import android.util.Log;

/**
 * Provides utility methods for logging messages and errors with a consistent format.
 * Includes support for toggling logging behavior and suppressing error logs.
 *
 * <p>
 * Use {@code log} for standard messages and {@code logError} for error messages.
 * Enable or suppress logs using {@code setLogsEnabled} or {@code setErrorSuppress}.
 *</p>
 */
public class Logger {
    /**
     * The two flags are independent: logsEnabled gates only log and errorSuppress gates only
     * logError. Both are volatile so a change made on one thread is seen by timer and network
     * threads.
     */
    private static volatile boolean logsEnabled = true;

    private static volatile boolean errorSuppress = false;

    /**
     * Logs a standard message.
     *
     * <p>
     * The message is logged under a consistent tag when debug logging is enabled.
     *</p>
     *
     * @param message the message to log.
     */
    public static void log(String message) {
        if (!logsEnabled) {
            return;
        }
        // Both levels use the same tag, so one logcat filter shows all SDK output.
        Log.d("[PulseNative]", message);
    }

    /**
     * Logs an error message.
     *
     * <p>
     * The error message is logged under a consistent tag
     * if error suppression is disabled.
     *</p>
     *
     * @param message the error message to log.
     */
    public static void logError(String message) {
        // Errors still print when logsEnabled is false; only setErrorSuppress(true) silences them.
        if (errorSuppress) {
            return;
        }
        Log.e("[PulseNative]", message);
    }

    /**
     * Enables or suppresses error logging.
     *
     * <p>
     * If error suppression is enabled, calls to {@code logError} will be ignored.
     *</p>
     *
     * @param value {@code true} to suppress error logs, {@code false} to allow them.
     */
    public static void setErrorSuppress(boolean value) {
        errorSuppress = value;
    }

    /**
     * Enables or disables general logging.
     *
     * <p>
     * When logging is disabled, calls to {@code log} will be ignored.
     * Note that this does not affect error suppression.
     *</p>
     *
     * @param value {@code true} to enable logging, {@code false} to disable it.
     */
    public static void setLogsEnabled(boolean value) {
        logsEnabled = value;
    }
}
