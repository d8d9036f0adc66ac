/*
 * Writes an info-level entry to the Android log.
 */
package com.dortaria.universal.util;

import android.util.Log;

public class Logger {
    public static void log(String tag, String message) {
        Log.i(tag, message);
    }
}
