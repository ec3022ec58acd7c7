/*
 * The command builder creates one receiver per command, sets the expected answer command bytes and
 * one listener, and hands the receiver to the sender. onReceive then runs for each incoming frame.
 * XIAODIBLEDataReceivedAnalyzer.parse checks each frame, frames with other command bytes are
 * dropped, and the status byte is routed to the listener that is set. If several listeners are
 * set, the first non-null one wins, in the order check-password, collect-finger, config-Wi-Fi,
 * result. The same order applies in onError.
 */
package com.velvatec.xiaodisdk4.blecore.xiaodilock.receiver;

import android.bluetooth.BluetoothGatt;

import com.elrovia.core.receive.OnBLEResponse;
import com.elrovia.utils.ByteUtils;
import com.velvatec.xiaodisdk4.blecore.xiaodilock.receiver.callback.ResultListener;
import com.velvatec.xiaodisdk4.listener.OnXIAODIBLECheckManagePasswordListener;
import com.velvatec.xiaodisdk4.listener.OnXIAODIBLECollectFingerListener;
import com.velvatec.xiaodisdk4.listener.OnXIAODIBLEConfigWifiListener;

/**
 * Receives the lock's answer frames for one command. Frames of other commands are ignored; the
 * status byte picks the callback of the listener that is set (the layout the lock stand-in answers in: stubs/host/java/stubs/lock/ANSWERS.md).
 */
public class ResponseReceiver implements OnBLEResponse {
    /**
     * Empty by default, so a receiver whose types are never set ignores every well-formed frame.
     */
    private byte[] responseTypes = new byte[0];
    private ResultListener resultListener;
    private OnXIAODIBLECheckManagePasswordListener checkPasswordListener;
    private OnXIAODIBLECollectFingerListener collectFingerListener;
    private OnXIAODIBLEConfigWifiListener configWifiListener;

    /**
     * Each setter returns this so a receiver can be configured in one chained expression; a second
     * call replaces the earlier value.
     */
    public ResponseReceiver setResponseTypes(byte[] responseTypes) {
        this.responseTypes = responseTypes;
        return this;
    }

    public ResponseReceiver setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
        return this;
    }

    public ResponseReceiver setCheckPasswordListener(OnXIAODIBLECheckManagePasswordListener checkPasswordListener) {
        this.checkPasswordListener = checkPasswordListener;
        return this;
    }

    public ResponseReceiver setCollectFingerListener(OnXIAODIBLECollectFingerListener collectFingerListener) {
        this.collectFingerListener = collectFingerListener;
        return this;
    }

    public ResponseReceiver setConfigWifiListener(OnXIAODIBLEConfigWifiListener configWifiListener) {
        this.configWifiListener = configWifiListener;
        return this;
    }

    @Override
    public void onReceive(BluetoothGatt gatt, byte[] frame) {
        XIAODIBLEDataReceivedAnalyzer reader = XIAODIBLEDataReceivedAnalyzer.parse(frame);
        if (reader == null) {
            // An unparsable frame has no readable command byte, so it is reported to this
            // command's listener as code 6 whichever command it belonged to.
            onError("answer frame error", 6);
            return;
        }
        boolean waited = false;
        for (byte type : responseTypes) {
            // Both sides are signed bytes, so a type set as 0xF5.toByte() matches a frame byte of
            // 0xF5.
            waited |= type == reader.command;
        }
        if (!waited) {
            return;
        }
        int status = reader.status;
        // The data area may be empty, which is why the fingerprint branch checks its length before
        // indexing.
        byte[] data = reader.getDataArea();
        String msg = "status " + status;
        if (checkPasswordListener != null) {
            // 00 = registered (password right), 02 = hard-cleared
            if (status == 0x00) {
                checkPasswordListener.onCheckSuccess(reader);
            } else if (status == 0x02) {
                checkPasswordListener.onClear(reader);
            } else {
                checkPasswordListener.onCheckFailure(msg, status);
            }
        } else if (collectFingerListener != null) {
            // 01 count = one template taken; 00 id(3) count = fingerprint stored
            if (status == 0x01 && data.length >= 1) {
                // & 0xFF reads the count as 0 to 255 rather than as a signed byte.
                collectFingerListener.onTemplateCollectSuccess(data[0] & 0xFF, reader);
            } else if (status == 0x00 && data.length >= 4) {
                // The first three data bytes become a hex string with spaces removed, and the
                // fourth is the unsigned count, so a last byte of 0xFF gives 255.
                collectFingerListener.onCollectSuccess(ByteUtils.bytesToHexString(ByteUtils.getSubbytes(data, 0, 3)).replace(" ", ""), data[3] & 0xFF, reader);
            } else {
                // Also reached for status 01 or 00 when the data area is shorter than those cases
                // need.
                collectFingerListener.onCollectFailure(msg, status);
            }
        } else if (configWifiListener != null) {
            // 03 = battery too low to join Wi-Fi
            if (status == 0x00) {
                configWifiListener.onConfigSuccess(reader);
            } else if (status == 0x03) {
                configWifiListener.onLowBattery(reader);
            } else {
                configWifiListener.onConfigFailure(msg, status);
            }
        } else if (resultListener != null) {
            // Status 00 counts as success. Any other status is passed as the failure code with the
            // text "status N" in decimal, so 0x10 gives "status 16".
            resultListener.finish(status == 0x00, reader, msg, status);
        }
    }

    @Override
    public void onError(String message, int code) {
        // Uses the same listener order as onReceive; a receiver with no listener set drops the
        // error.
        if (checkPasswordListener != null) {
            checkPasswordListener.onCheckFailure(message, code);
        } else if (collectFingerListener != null) {
            collectFingerListener.onCollectFailure(message, code);
        } else if (configWifiListener != null) {
            configWifiListener.onConfigFailure(message, code);
        } else if (resultListener != null) {
            // No frame was parsed, so null is passed in place of the analyzer.
            resultListener.finish(false, null, message, code);
        }
    }
}
