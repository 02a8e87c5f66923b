/*
 * Stand-in for the SafeDK logger, part of an ad-monitoring SDK that no registry serves. It writes
 * the message to the Android log.
 */
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDKStub", message);
    }
}
