/*
 * Starts one Bluetooth LE GATT connection, either to a device object given up front or to a device
 * looked up by MAC address on an adapter. Each constructor builds its own BLEGattCallback and
 * registers the response manager and response listener on it. connect() then checks its inputs,
 * refuses when six or more GATT devices are already connected, registers a relay listener on the
 * callback, and posts the connectGatt call to the main looper. The caller hears the outcome only
 * through OnBLEConnectListener: at once for check failures, later from the GATT callback.
 */
package com.elrovia.core.connect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.Utils;
import com.elrovia.R;
import com.elrovia.core.BLEGattCallback;
import com.elrovia.core.BLELoader;
import com.elrovia.core.BLEManage;
import com.elrovia.core.BLEUtil;
import com.elrovia.core.receive.BLEResponseManager;
import com.elrovia.core.receive.OnBLEResponse;

import java.util.List;

public class BLEConnect {


    private static final String TAG = BLEConnect.class.getSimpleName();
    private Context context;
    /**
     * Bluetooth GATT Callback
     */
    private BLEGattCallback bleGattCallback;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothDevice bluetoothDevice;
    private String targetMacAddress;
    private OnBLEConnectListener onBLEConnectListener;
    /**
     * Counts connect() calls since the last reported success. It is raised before the input
     * checks, so rejected attempts are counted too, and it is reset to zero only in the relay's
     * success branch.
     */
    private int currentConnectCount = 0;


    public int getCurrentConnectCount() {
        return currentConnectCount;
    }

    /**
     * Adapter-and-address form: bluetoothDevice stays null, so connect() takes the address path.
     * bleManage is accepted but not stored.
     */
    public BLEConnect(BluetoothAdapter bluetoothAdapter, String targetMacAddress, BLEResponseManager bleResponseManager, OnBLEResponse onBLEResponse, BLEManage bleManage, OnBLEConnectListener onBLEConnectListener) {
        this.bluetoothAdapter = bluetoothAdapter;
        this.targetMacAddress = targetMacAddress;
        this.onBLEConnectListener = onBLEConnectListener;
        this.context = Utils.getApp();
        currentConnectCount = 0;
        // The field has no initializer and nothing sets it earlier, so this branch is taken on
        // every construction.
        if (bleGattCallback == null) {
            bleGattCallback = new BLEGattCallback();
            bleGattCallback.registerBleResponse(bleResponseManager);
            //注册蓝牙响应监听
            bleGattCallback.registerOnBLEResponseListener(onBLEResponse);
        }
    }


    /**
     * Device form: adapter and address stay null, so connect() uses the device directly and skips
     * the address check.
     */
    public BLEConnect(BluetoothDevice bluetoothDevice, BLEResponseManager bleResponseManager, OnBLEResponse onBLEResponse, OnBLEConnectListener onBLEConnectListener) {
        this.bluetoothDevice = bluetoothDevice;
        this.onBLEConnectListener = onBLEConnectListener;
        this.context = Utils.getApp();
        currentConnectCount = 0;
        if (bleGattCallback == null) {
            bleGattCallback = new BLEGattCallback();
            bleGattCallback.registerBleResponse(bleResponseManager);
            //注册蓝牙响应监听
            bleGattCallback.registerOnBLEResponseListener(onBLEResponse);
        }
    }


    /**
     * Missing prerequisites throw IllegalArgumentException, while invalid connection inputs are
     * reported through the listener instead. context is filled in by the constructor from
     * Utils.getApp().
     */
    public void connect() {

        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }
        if (BLELoader.application == null) {
            throw new IllegalArgumentException("BLELoader.application == null");
        }
        if (onBLEConnectListener == null) {
            throw new IllegalArgumentException("onBLEConnectListener == null");
        }

        LogUtils.i(TAG, "bluetoothDevice=" + bluetoothDevice + "\n" +
                "bluetoothAdapter=" + bluetoothAdapter + "\n" +
                "targetMacAddress=" + targetMacAddress);
        currentConnectCount++;
        if (bluetoothDevice == null) {
            // This path runs only when no device was supplied. The address counts as valid when the
            // platform accepts it: six colon-separated pairs of uppercase hex, e.g. "AA:BB:CC:DD:EE:FF".
            if (bluetoothAdapter == null || targetMacAddress == null || !BluetoothAdapter.checkBluetoothAddress(targetMacAddress)) {
                onBLEConnectListener.onConnectFail(BLELoader.application.getString(R.string.on_bluetooth_device_or_adapter_or_mac_validate_failure), 6, null);
                return;
            }
        }


        List<BluetoothDevice> bluetoothDevices = BLELoader.bluetoothManager.getConnectedDevices(
                BluetoothProfile.GATT);
        LogUtils.i(TAG, "已连接的设备列表=" + bluetoothDevices);

        // A null list counts as zero devices. For example, five connected devices lets the attempt
        // go ahead, while six fail with code 4.
        if (bluetoothDevices != null && bluetoothDevices.size() >= 6) {
            onBLEConnectListener.onConnectFail(
                    BLELoader.application.getString(R.string.already_connect_max_count_device_can_not_connect_more),
                    4, null);
            return;
        }


        // The relay resets the attempt counter on success and passes both outcomes on unchanged.
        // Failure leaves the counter as it is, so getCurrentConnectCount reports consecutive
        // attempts.
        bleGattCallback.registerOnGattConnectListener(new OnGattBLEConnectListener() {
            @Override
            public void onConnectSuccss(BluetoothGatt bluetoothGatt, int status, int newState, BLEGattCallback bleGattCallback) {
                LogUtils.i(TAG, "已连接成功");
                currentConnectCount = 0;
                onBLEConnectListener.onConnectSuccess(bluetoothGatt, status, newState, bleGattCallback);
            }

            @Override
            public void onConnectFail(String errorMsg, int loglevel, BluetoothGatt bluetoothGatt) {
                LogUtils.i(TAG, "连接失败\n" +
                        "errorMsg=" + errorMsg + "\n" +
                        "loglevel=" + BLEUtil.getLogTag(loglevel));
                onBLEConnectListener.onConnectFail(errorMsg, loglevel, bluetoothGatt);
            }
        });
        LogUtils.i(TAG, "第" + currentConnectCount + "次开始连接");
        // connect() returns before connectGatt runs. run() reads the bluetoothDevice field at run
        // time to choose the device or address path.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (bluetoothDevice != null) {
                    connectDevice(bluetoothDevice);
                } else {
                    connectAddress();
                }
            }
        });
    }


    /**
     * 通过蓝牙设备进行连接
     */
    private void connectDevice(BluetoothDevice bluetoothDevice) {


        LogUtils.i(TAG, "连接线程=" + Thread.currentThread());
        // Reports code 6 through the listener rather than throwing, so a null device ends the
        // attempt the same way as the address check in connect().
        if (bluetoothDevice == null) {
            onBLEConnectListener.onConnectFail(BLELoader.application.getString(R.string.on_bluetooth_adapter_exception), 6, null);
            return;
        }
        // autoConnect is false, so this is a direct connection attempt. State changes arrive in
        // bleGattCallback, which reaches the caller through the relay registered in connect().
        bluetoothDevice.connectGatt(context, false, bleGattCallback);
    }


    /**
     * 通过设备mac地址进行连接
     */
    private void connectAddress() {
        // getRemoteDevice throws on a malformed address, and connect() rejects such addresses with
        // checkBluetoothAddress before posting this call.
        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(targetMacAddress);
        connectDevice(bluetoothDevice);
    }

    /**
     * Contract between BLEGattCallback and this class. The int loglevel carries the same codes
     * this class passes, such as 4 and 6, and the relay logs it through BLEUtil.getLogTag.
     */
    public interface OnGattBLEConnectListener {

        /**
         * 连接成功
         */
        void onConnectSuccss(BluetoothGatt bluetoothGatt, int status, int newState, BLEGattCallback bleGattCallback);

        /**
         * 连接失败
         */
        void onConnectFail(String errorMsg, int loglevel, BluetoothGatt bluetoothGatt);
    }
}
