/*
 * Disconnects one GATT connection, with a timeout as a fallback. requestDisconnect registers this
 * object with the BLEGattCallback and calls disconnect on the main thread, while a Timer waits
 * BLEConfig.WAIT_DISCONNECT_INTERVAL. Whichever comes first, the callback's onDisconnect or the
 * timer, runs handleDisconnect, which closes the GATT, refreshes its cache, removes the device
 * from BLEManage and calls onDisconnectFinish. The disconnectFinish flag, read and set under a
 * lock on TAG, makes the later arrival return without doing anything.
 */
package com.elrovia.core;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;

import com.blankj.utilcode.util.LogUtils;
import com.elrovia.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * <p>类描述：断开BLE连接
 */
abstract class DisconnectBLE {
    private static final String TAG = DisconnectBLE.class.getSimpleName();

    /**
     * BLE连接回调
     */
    private BLEGattCallback bleGattCallback;
    /**
     * BLE操作对象
     */
    private BluetoothGatt bluetoothGatt;

    /**
     * 是否已经调用了关闭蓝牙连接的流程
     */
    private boolean disconnectFinish = false;

    DisconnectBLE(BLEGattCallback bleGattCallback, BluetoothGatt bluetoothGatt) {
        this.bleGattCallback = bleGattCallback;
        this.bluetoothGatt = bluetoothGatt;
    }

    /**
     * 开启蓝牙的断开连接
     * 1.设置断开连接回调，等待BLE模块断开回调2.开启超时机制，{@link BLEConfig#WAIT_DISCONNECT_INTERVAL}后，未接收到BLE模块的断开回调，后续动作把蓝牙模块移除并且回调调用者3.如果已收到BLE断开连接，则取消超时断开的流程
     */
    void requestDisconnect() {
        // With no GATT there is nothing to disconnect, so the subclass gets the system error
        // message and null right away, and no timer is started.
        if (bluetoothGatt == null) {
            LogUtils.e(TAG, "requestDisconnect, bluetoothGatt == null");
            onDisconnectFinish(BLELoader.application.getString(R.string.system_error), null);
            return;
        }
        // 设置断开连接回调
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Registering before disconnect lets the callback route the disconnect event to
                // onDisconnect. Because this runs in a posted runnable, it happens on the main
                // thread after requestDisconnect has already returned.
                bleGattCallback.registerDisconnectBLE(DisconnectBLE.this);
                LogUtils.i(TAG, "disconnect线程=" + Thread.currentThread());
                bluetoothGatt.disconnect();
            }
        });
        // Each request gets its own Timer, whose thread runs the timeout task.
        final Timer timer = new Timer();
        TimerTask disconnectGattTimeout = new TimerTask() {
            @Override
            public void run() {
                // The timer runs this task only once; cancelling ends its thread.
                timer.cancel();
                // Uses the same lock as onDisconnect, so only one path sees disconnectFinish as
                // false. If onDisconnect finished first, the timeout does nothing; otherwise it
                // finishes with the timeout message and a later onDisconnect returns early.
                synchronized (TAG) {
                    if (disconnectFinish) {
                        LogUtils.i(TAG, "已正常接收到断开，取消超时断开消息");
                        return;
                    }
                    handleDisconnect(bluetoothGatt, BLELoader.application.getString(R.string
                            .disconnect_on_timeout));
                }
            }
        };
        // 启动断开超时计时
        timer.schedule(disconnectGattTimeout, BLEConfig.WAIT_DISCONNECT_INTERVAL);
    }


    /***
     * 接收到蓝牙的断开连接消息
     */
    void onDisconnect(BluetoothGatt gatt) {
        // Reached when the callback reports the disconnect. It unregisters from the callback and
        // then finishes with the normal message, unless the timeout has already finished.
        synchronized (TAG) {
            if (disconnectFinish) {
                LogUtils.i(TAG, "已超时断开，取消正常接收到的断开消息");
                return;
            }
            bleGattCallback.unRegisterDisconnectBLE();
            handleDisconnect(gatt, BLELoader.application.getString(R.string.disconnect_normal));
        }
    }


    private void handleDisconnect(final BluetoothGatt bluetoothGatt, final String message) {
        // The flag is set before the null check, so the other path also returns early when the
        // GATT is null.
        disconnectFinish = true;
        if (bluetoothGatt == null) {
            LogUtils.e(TAG, "handleDisconnect, bluetoothGatt == null");
            onDisconnectFinish(BLELoader.application.getString(R.string.system_error), null);
            return;
        }
        // Close, cache refresh and removal are posted to the main thread, so they run after the
        // lock is released and the normal and timeout results reach the subclass on the main
        // thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                //关闭蓝牙连接
                LogUtils.i(TAG, "close线程=" + Thread.currentThread());
                bluetoothGatt.close();
                //清除缓存
                BLEManage.refreshBluetoothGatt(bluetoothGatt);
                //在已连接的集合中移除
                BLEManage.removeConnect(bluetoothGatt.getDevice().getAddress());

                LogUtils.i(TAG, message);
                onDisconnectFinish(message, bluetoothGatt);
            }
        });
    }

    /**
     * Receives the normal or timeout message with the closed GATT, or the system error message
     * with null, which arrives on whatever thread hit the null check.
     */
    public abstract void onDisconnectFinish(String message, BluetoothGatt bluetoothGatt);
}
