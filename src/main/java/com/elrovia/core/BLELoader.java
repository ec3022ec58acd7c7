/*
 * Performs the app's Bluetooth LE setup and keeps the manager, adapter and application context in
 * public static fields that other classes read, such as DisconnectBLE using application to look up
 * strings. init checks for the LE feature, gets the adapter, asks the user to turn Bluetooth on if
 * it is off, tunes BLEConfig.SPEED_SHRESHOLD for a few device models, then switches logging off.
 * The fields stay null or false until init runs.
 */
package com.elrovia.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.Utils;
import com.elrovia.R;

/**
 * <p>类描述：蓝牙所有的初始化工作
 */
public class BLELoader {
    public static BluetoothManager bluetoothManager;
    public static BluetoothAdapter bluetoothAdapter;
    public static Context application;

    public static boolean status = false;
    /**
     * 手机是否支持低功耗蓝牙
     */
    public static boolean hasBLEFeature = false;

    /**
     * 初始化蓝牙设备
     */
    public static void init() {
        application = Utils.getApp();
        //判断手机是否支持低功耗蓝牙
        hasBLEFeature = application.getPackageManager().hasSystemFeature(PackageManager
                .FEATURE_BLUETOOTH_LE);
        // Without the feature, a long toast is shown and init returns at once, so bluetoothManager
        // and bluetoothAdapter stay null and the model tuning and log switches are skipped.
        if (!hasBLEFeature) {
            Toast.makeText(application, application.getString(R.string.not_support_ble), Toast
                    .LENGTH_LONG).show();
            return;
        }
        //通过bluetoothManager获取bluetoothAdapter
        bluetoothManager = (BluetoothManager) application.getSystemService(Context
                .BLUETOOTH_SERVICE);
        // A missing service or adapter throws IllegalArgumentException instead of returning
        // quietly, so the caller of init sees the failure.
        if (bluetoothManager == null) {
            throw new IllegalArgumentException("bluetoothManager == null");
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            throw new IllegalArgumentException("bluetoothAdapter == null");
        }
        //是否开启蓝牙设备
        if (!bluetoothAdapter.isEnabled()) {
            //如果没有开启，会弹出一个Dialog，选择是否允许打开蓝牙
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The enable request is started from an application context rather than an Activity,
            // and Android requires FLAG_ACTIVITY_NEW_TASK for that. init does not wait for the
            // user's answer, so the adapter may still be off when init returns.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            application.startActivity(intent);
        }

        adjustParamsByModel();

        // Logging is switched off only at the end of init, so log calls made before this point
        // still follow the earlier settings.
        LogUtils.getConfig().setLogSwitch(false);   // 设置log总开关，包括输出到控制台和文件
        LogUtils.getConfig().setConsoleSwitch(false); // 设置是否输出到控制台开关
    }

    /**
     * Overrides BLEConfig.SPEED_SHRESHOLD only when Build.MODEL matches one of the listed strings,
     * ignoring case. For example, "redmi 3" gets 1400, and any other model keeps the value
     * BLEConfig already holds.
     */
    private static void adjustParamsByModel() {
        if ("Redmi 3".equalsIgnoreCase(Build.MODEL)) {
            BLEConfig.SPEED_SHRESHOLD = 1400;
        } else if ("vivo Y51A".equalsIgnoreCase(Build.MODEL)) {
            BLEConfig.SPEED_SHRESHOLD = 500;
        } else if ("MI 4LTE".equalsIgnoreCase(Build.MODEL)) {
            BLEConfig.SPEED_SHRESHOLD = 600;
        } else if ("M578CA".equalsIgnoreCase(Build.MODEL)) {
            BLEConfig.SPEED_SHRESHOLD = 550;
        } else if ("ONEPLUS A3010".equalsIgnoreCase(Build.MODEL)) {
            BLEConfig.SPEED_SHRESHOLD = 1100;
        }
    }
}
