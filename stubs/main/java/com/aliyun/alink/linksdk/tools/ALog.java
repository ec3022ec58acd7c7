// Stand-in for the Aliyun IoT link SDK (com.aliyun.alink.linksdk, not served by any registry here): an in-process MQTT broker.
package com.aliyun.alink.linksdk.tools;

import android.util.Log;

public class ALog {
    private static int level = Log.DEBUG;

    /** Android log priority (2 verbose .. 6 error) below which the SDK stays silent. */
    public static void setLevel(byte l) { level = l; }

    public static void log(int priority, String tag, String msg) { if (priority >= level) Log.println(priority, tag, msg); }
}
