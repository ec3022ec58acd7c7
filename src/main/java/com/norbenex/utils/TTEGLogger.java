/*
 * Forwards debug and warning messages to Android Log only while the mutable static switch
 * LOG_ENABLE is true.
 */
package com.norbenex.utils;

import android.util.Log;

public class TTEGLogger {
    public static boolean LOG_ENABLE = true;

    public static void d(String tag, String msg) {
        if (LOG_ENABLE) Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (LOG_ENABLE) Log.w(tag, msg);
    }
}
