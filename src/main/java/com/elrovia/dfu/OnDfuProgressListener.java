/*
 * Callback contract for firmware-update progress, with one method per stage from connecting
 * through validation to completion, abort or error, each identified by the device address string.
 */
package com.elrovia.dfu;

/**
 * 类名：OnDfuProgressListener
 */

public interface OnDfuProgressListener {
    void onDeviceConnecting(String address);

    void onDeviceDisconnecting(String address);

    void onDfuProcessStarting(String address);

    void onEnablingDfuMode(String address);

    void onProgressChanged(String address, int percent, float speed, float avgSpeed, int currentPart,
            int partsTotal);

    void onFirmwareValidating(String address);

    void onDfuCompleted(String address,String successMsg);

    void onDfuAborted(String address);

    void onError(String address, int error, String errorMessage);
}
