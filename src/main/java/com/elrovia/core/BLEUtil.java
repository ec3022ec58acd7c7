package com.elrovia.core;

import android.bluetooth.BluetoothAdapter;

/**
 * 蓝牙工具
 */
public class BLEUtil {
    private static final String[] LOG_TAGS = {"VERBOSE", "DEBUG", "INFO", "WARN", "ERROR", "ASSERT"};

    /**
     * A MAC address as the adapter takes it: "AA:BB:CC:DD:EE:FF", upper-case hex only.
     */
    public static boolean checkAddress(String address) {
        return BluetoothAdapter.checkBluetoothAddress(address);
    }

    /**
     * The error codes of this library are android.util.Log levels (2 VERBOSE .. 7 ASSERT); this
     * names one, or gives the number for any other value.
     */
    public static String getLogTag(int loglevel) {
        return loglevel >= 2 && loglevel <= 7 ? LOG_TAGS[loglevel - 2] : String.valueOf(loglevel);
    }
}
