/*
 * Callback for Wi-Fi setup; failures arrive as a message with a log level.
 */
package com.velvatec.xiaodisdk4.listener

import com.velvatec.xiaodisdk4.blecore.xiaodilock.receiver.XIAODIBLEDataReceivedAnalyzer

/**
 * 门锁配置WIFI 协议 结果监听 */
interface OnXIAODIBLEConfigWifiListener {

    fun onConfigSuccess(analyzer: XIAODIBLEDataReceivedAnalyzer)

    fun onConfigFailure(errorMsg: String, loglevel: Int)

    /**
     * Low battery is a separate outcome that carries the analyzer.
     */
    fun onLowBattery(analyzer: XIAODIBLEDataReceivedAnalyzer)

}
