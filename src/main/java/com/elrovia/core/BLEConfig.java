package com.elrovia.core;

/**
 * 蓝牙参数
 */
public class BLEConfig {
    /**
     * Per-model speed threshold; BLELoader sets it for a few models. Nothing in this library reads it.
     */
    public static int SPEED_SHRESHOLD = 1000;
    /**
     * How long DisconnectBLE waits for the disconnect callback before it closes the link itself (ms).
     */
    public static long WAIT_DISCONNECT_INTERVAL = 3000;
    /**
     * How long BLEManage.startScan scans before onScanFinish (ms).
     */
    public static long SCAN_PERIOD = 10000;
    /**
     * How long BLEManage.write waits for the first answer frame when a response listener is set (ms).
     */
    public static long WAIT_RESPONSE_INTERVAL = 10000;
    /**
     * Bytes per BLE write.
     */
    public static final int CHUNK_SIZE = 20;
}
