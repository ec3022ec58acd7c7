package com.elrovia.core.scan;

import android.bluetooth.BluetoothDevice;

import java.util.List;
import java.util.Map;

/**
 * 扫描监听. onScanFinish gets one map per device found ("device", "rssi", "scanRecord"); it is
 * not called after stopScan.
 */
public interface OnBLEScanListener {
    void onFoundDevice(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord);

    void onScanFinish(List<Map<String, Object>> bluetoothDeviceList);

    void onScanFail(String errorMsg, int loglevel);
}
