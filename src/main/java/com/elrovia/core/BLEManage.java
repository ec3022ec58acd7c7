/*
 * Runs two independent jobs for its caller: a timed LE scan, and one write request. The write goes
 * through write, then connect or reuse, then service discovery (skipped on reuse), then the
 * optional notification enable, then chunk writes driven by onCharacteristicWrite, and then answer
 * frames through the response wrapper. Links are kept in a static address map shared by every
 * instance, so a later request to the same device reuses the link. offset, finished and failed are
 * never reset, so an instance carries one write; once finished is set, every later GATT callback
 * returns at once. The setters must be called before write or startScan.
 */
package com.elrovia.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.Utils;
import com.elrovia.R;
import com.elrovia.core.connect.BLEConnect;
import com.elrovia.core.connect.OnBLEConnectListener;
import com.elrovia.core.receive.BLEResponseManager;
import com.elrovia.core.receive.OnBLEResponse;
import com.elrovia.core.scan.OnBLEScanListener;
import com.elrovia.core.writeData.OnBLEWriteDataListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * <p>类描述：蓝牙管理。Scans for devices, or writes one command to a device: it connects through
 * BLEConnect (or reuses the link it holds for that address), finds the services, enables
 * notification when a response listener is set, writes the data in chunks of
 * {@link BLEConfig#CHUNK_SIZE} bytes (the next one after each write callback) and hands the answer
 * frames to the response listener. With setDisconnectOnFinish(true) the link is closed through
 * DisconnectBLE after the last chunk (write listener) or the first answer (response listener).
 */
public class BLEManage {
    private static final String TAG = BLEManage.class.getSimpleName();
    /**
     * 已连接的设备: address -> the callback of its link.
     */
    private static final Map<String, BLEGattCallback> CONNECTS = Collections.synchronizedMap(new HashMap<>());

    /**
     * Main-thread handler for the scan end, the response timeout, and the GATT calls that follow
     * connect or reuse.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnBLEScanListener onBLEScanListener;
    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback;
    /**
     * Keyed by address, so each device appears once: a repeat advertisement replaces its rssi and
     * record but keeps its first-seen place in the order.
     */
    private final Map<String, Map<String, Object>> foundDevices = new LinkedHashMap<>();
    private final Runnable scanFinish = new Runnable() {
        @Override
        public void run() {
            finishScan();
        }
    };

    private OnBLEWriteDataListener onBLEWriteDataListener;
    private OnBLEResponse onBLEResponse;
    private String targetDeviceAddress;
    private String targetDeviceName;
    private UUID[] serviceUUIDs;
    private byte[] data;
    private boolean disconnectOnFinish;
    private final BLEResponseManager bleResponseManager = new BLEResponseManager();
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Start of the next chunk within data; it moves forward by CHUNK_SIZE only after a successful
     * write callback.
     */
    private int offset;
    /**
     * Set once the request is over: written (write listener), answered, or failed.
     */
    private boolean finished;
    /**
     * Tells an error end from an answered one: after fail, late frames are ignored, while after a
     * first answer more frames still reach the caller.
     */
    private boolean failed;
    private final Runnable responseTimeout = new Runnable() {
        @Override
        public void run() {
            // Armed only on the notification path in onServicesReady, and cancelled by the first
            // answer frame or by fail.
            fail("response timeout", 6);
        }
    };

    /**
     * Stands between the link and the caller's OnBLEResponse: the first answer ends the request.
     */
    private final OnBLEResponse response = new OnBLEResponse() {
        @Override
        public void onReceive(BluetoothGatt gatt, byte[] frame) {
            if (failed) {
                return;
            }
            handler.removeCallbacks(responseTimeout);
            // Only the first frame ends the request and may disconnect; setting finished also
            // makes pending write and descriptor callbacks return early.
            boolean first = !finished;
            finished = true;
            // Not null here: this wrapper is registered only when onBLEResponse was set.
            onBLEResponse.onReceive(gatt, frame);
            if (first && disconnectOnFinish) {
                disconnect();
            }
        }

        @Override
        public void onError(String message, int code) {
            fail(message, code);
        }
    };

    /**
     * Clears the device's service cache (hidden BluetoothGatt.refresh).
     */
    public static void refreshBluetoothGatt(BluetoothGatt bluetoothGatt) {
        try {
            // Reached by reflection; if the method is absent or the call throws, the error is only
            // logged.
            BluetoothGatt.class.getMethod("refresh").invoke(bluetoothGatt);
        } catch (Exception e) {
            LogUtils.e(TAG, "refreshBluetoothGatt: " + e);
        }
    }

    public static void removeConnect(String address) {
        CONNECTS.remove(address);
    }

    /**
     * Whether this library holds a link to the address.
     */
    public static boolean checkConnectStatus(String address) {
        return CONNECTS.containsKey(address);
    }

    public void setOnBLEScanListener(OnBLEScanListener onBLEScanListener) {
        this.onBLEScanListener = onBLEScanListener;
    }

    public void setOnBLEWriteDataListener(OnBLEWriteDataListener onBLEWriteDataListener) {
        this.onBLEWriteDataListener = onBLEWriteDataListener;
    }

    public void setOnBLEResponse(OnBLEResponse onBLEResponse) {
        this.onBLEResponse = onBLEResponse;
    }

    public void setTargetDeviceAddress(String targetDeviceAddress) {
        this.targetDeviceAddress = targetDeviceAddress;
    }

    /**
     * Kept for the log only: write() reaches devices by address.
     */
    public void setTargetDeviceName(String targetDeviceName) {
        this.targetDeviceName = targetDeviceName;
    }

    /**
     * write service, write characteristic[, notify service, notify characteristic, CCC descriptor].
     */
    public void setServiceUUIDs(UUID[] serviceUUIDs) {
        this.serviceUUIDs = serviceUUIDs;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setDisconnectOnFinish(Boolean disconnectOnFinish) {
        this.disconnectOnFinish = Boolean.TRUE.equals(disconnectOnFinish);
    }

    /**
     * Scans for {@link BLEConfig#SCAN_PERIOD} ms, then reports onScanFinish; onScanFail when the
     * adapter is missing or off, or the scan cannot start.
     */
    public void startScan() {
        BluetoothAdapter adapter = BLELoader.bluetoothAdapter;
        // No scanner when the adapter is missing or switched off; both cases report the same
        // adapter error through onScanFail.
        scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            onBLEScanListener.onScanFail(Utils.getApp().getString(R.string.on_bluetooth_adapter_exception), 6);
            return;
        }
        foundDevices.clear();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // stopScan nulls scanCallback, so results that arrive late from a stopped or
                // replaced scan are ignored here.
                if (scanCallback != this) {
                    return;
                }
                BluetoothDevice device = result.getDevice();
                byte[] record = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
                // A missing scan record becomes an empty array, so both the map and the listener
                // always get an array.
                record = record == null ? new byte[0] : record;
                Map<String, Object> item = new HashMap<>();
                item.put("device", device);
                item.put("rssi", result.getRssi());
                item.put("scanRecord", record);
                // The same lock guards the snapshot taken in finishScan.
                synchronized (foundDevices) {
                    foundDevices.put(device.getAddress(), item);
                }
                onBLEScanListener.onFoundDevice(device, result.getRssi(), record);
            }

            @Override
            public void onScanFailed(int errorCode) {
                stopScan();
                onBLEScanListener.onScanFail("scan fail, errorCode=" + errorCode, 6);
            }
        };
        scanner.startScan(scanCallback);
        // With SCAN_PERIOD 10000 the scan ends after 10 s unless stopScan removes this callback
        // first.
        handler.postDelayed(scanFinish, BLEConfig.SCAN_PERIOD);
    }

    /**
     * Stops the scan; onScanFinish does not follow.
     */
    public void stopScan() {
        handler.removeCallbacks(scanFinish);
        if (scanner != null && scanCallback != null) {
            scanner.stopScan(scanCallback);
        }
        scanCallback = null;
    }

    private void finishScan() {
        stopScan();
        List<Map<String, Object>> list;
        synchronized (foundDevices) {
            // A copy, so the listener gets a list that later results cannot change.
            list = new ArrayList<>(foundDevices.values());
        }
        onBLEScanListener.onScanFinish(list);
    }

    /**
     * Writes the data to the target address; the outcome goes to the listener that was set.
     */
    public void write() {
        LogUtils.i(TAG, "write to address=" + targetDeviceAddress + ", name=" + targetDeviceName);
        // At least the write service and write characteristic UUIDs are needed; the error goes to
        // the listener like any other failure.
        if (data == null || serviceUUIDs == null || serviceUUIDs.length < 2) {
            fail("write data error", 6);
            return;
        }
        final BLEGattCallback held = CONNECTS.get(targetDeviceAddress);
        // A held callback with gatt set means the link came up earlier; the services of that link
        // are used as they are, without discovering them again.
        if (held != null && held.gatt != null) {
            LogUtils.i(TAG, "复用已有连接 " + targetDeviceAddress);
            attach(held);
            // Posted so that, on both paths, write returns before any listener is called.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onServicesReady(held.gatt);
                }
            });
            return;
        }
        new BLEConnect(BLELoader.bluetoothAdapter, targetDeviceAddress, bleResponseManager,
                onBLEResponse == null ? null : response, this, new OnBLEConnectListener() {
            @Override
            public void onConnectSuccess(BluetoothGatt gatt, int status, int newState, BLEGattCallback bleGattCallback) {
                // Recorded before attach so that later writes to this address find and reuse the
                // link.
                CONNECTS.put(gatt.getDevice().getAddress(), bleGattCallback);
                attach(bleGattCallback);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!gatt.discoverServices()) {
                            fail("discover services fail", 6);
                        }
                    }
                });
            }

            @Override
            public void onConnectFail(String errorMsg, int loglevel, BluetoothGatt bluetoothGatt) {
                fail(errorMsg, loglevel);
            }
        }).connect();
    }

    /**
     * Points the link's callback at this instance; on a reused link this takes the registration
     * away from the BLEManage that held it before.
     */
    private void attach(BLEGattCallback bleGattCallback) {
        bleGattCallback.registerBleResponse(bleResponseManager);
        bleGattCallback.registerOnBLEResponseListener(onBLEResponse == null ? null : response);
        bleGattCallback.registerBLEManage(this);
    }

    void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            fail("discover services fail, status=" + status, 6);
            return;
        }
        onServicesReady(gatt);
    }

    private void onServicesReady(BluetoothGatt gatt) {
        if (finished) {
            return;
        }
        // Index 0 looks up service serviceUUIDs[0] and characteristic serviceUUIDs[1].
        writeCharacteristic = characteristic(gatt, 0);
        if (writeCharacteristic == null) {
            fail("write characteristic not found", 6);
            return;
        }
        // Without a response listener, or with fewer than five UUIDs, notification is not enabled
        // and no timeout is armed; writing starts at once.
        if (onBLEResponse == null || serviceUUIDs.length < 5) {
            writeChunk(gatt);
            return;
        }
        // Armed before notification is enabled, so the timeout covers the descriptor write, every
        // chunk and the wait for the first answer.
        handler.postDelayed(responseTimeout, BLEConfig.WAIT_RESPONSE_INTERVAL);
        BluetoothGattCharacteristic notify = characteristic(gatt, 2);
        // Index 2 gives service serviceUUIDs[2] and characteristic serviceUUIDs[3];
        // serviceUUIDs[4] names the descriptor on that characteristic.
        BluetoothGattDescriptor ccc = notify == null ? null : notify.getDescriptor(serviceUUIDs[4]);
        // setCharacteristicNotification only enables delivery on this side; the device must also
        // get the descriptor write below, and chunk writing waits for its callback.
        if (ccc == null || !gatt.setCharacteristicNotification(notify, true)) {
            fail("notify characteristic not found", 6);
            return;
        }
        ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!gatt.writeDescriptor(ccc)) {
            fail("enable notification fail", 6);
        }
    }

    /**
     * The characteristic serviceUUIDs[index + 1] of the service serviceUUIDs[index], or null.
     */
    private BluetoothGattCharacteristic characteristic(BluetoothGatt gatt, int index) {
        BluetoothGattService service = gatt.getService(serviceUUIDs[index]);
        return service == null ? null : service.getCharacteristic(serviceUUIDs[index + 1]);
    }

    void onDescriptorWrite(BluetoothGatt gatt, int status) {
        if (finished) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            fail("enable notification fail, status=" + status, 6);
            return;
        }
        writeChunk(gatt);
    }

    private void writeChunk(BluetoothGatt gatt) {
        // For 45 bytes the chunks are [0,20), [20,40) and [40,45); the last one is shorter.
        writeCharacteristic.setValue(Arrays.copyOfRange(data, offset, Math.min(data.length, offset + BLEConfig.CHUNK_SIZE)));
        // The default write type waits for the device's acknowledgement, which arrives as
        // onCharacteristicWrite and triggers the next chunk.
        writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        // A false result means the write was not started, so no callback will follow and the
        // request must fail here.
        if (!gatt.writeCharacteristic(writeCharacteristic)) {
            fail("write data fail", 6);
        }
    }

    void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, BLEGattCallback bleGattCallback) {
        if (finished) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            fail("write data fail, status=" + status, 6);
            return;
        }
        // For 45 bytes offset goes 20, 40 and then 60; 60 is not below 45, so the third callback
        // ends the writing.
        offset += BLEConfig.CHUNK_SIZE;
        if (onBLEWriteDataListener != null) {
            onBLEWriteDataListener.onWriteDataSuccess(gatt, characteristic, status, bleGattCallback);
        }
        // With only a response listener, the last chunk does not end the request; it stays open
        // until an answer or the timeout.
        if (offset < data.length) {
            writeChunk(gatt);
        } else if (onBLEWriteDataListener != null) {
            // With a write listener set, the request ends here even if a response listener is set
            // too; later frames still reach the response listener but do not disconnect again.
            finished = true;
            onBLEWriteDataListener.onWriteDataFinish();
            if (disconnectOnFinish) {
                disconnect();
            }
        }
    }

    /**
     * Ends the request with an error, once; the link is closed when disconnectOnFinish is set.
     */
    void fail(String message, int code) {
        // Makes failure reported once at most, and never after a success.
        if (finished) {
            return;
        }
        finished = true;
        failed = true;
        handler.removeCallbacks(responseTimeout);
        LogUtils.e(TAG, message + ", " + BLEUtil.getLogTag(code));
        // Only one listener hears of the error: the write listener if set, else the response
        // listener.
        if (onBLEWriteDataListener != null) {
            onBLEWriteDataListener.onWriteDataFail(message, code);
        } else if (onBLEResponse != null) {
            onBLEResponse.onError(message, code);
        }
        if (disconnectOnFinish) {
            disconnect();
        }
    }

    private void disconnect() {
        // Removed from the shared map first, so no later write reuses a link that is being closed;
        // without an address or a live link nothing happens.
        BLEGattCallback held = targetDeviceAddress == null ? null : CONNECTS.remove(targetDeviceAddress);
        if (held == null || held.gatt == null) {
            return;
        }
        new DisconnectBLE(held, held.gatt) {
            @Override
            public void onDisconnectFinish(String message, BluetoothGatt bluetoothGatt) {
                LogUtils.i(TAG, "disconnect finish: " + message);
            }
        }.requestDisconnect();
    }
}
