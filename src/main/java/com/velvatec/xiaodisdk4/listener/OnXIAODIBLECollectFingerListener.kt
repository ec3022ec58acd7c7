/*
 * Callback for fingerprint collection; failures arrive as a message with a log level.
 */
package com.velvatec.xiaodisdk4.listener

import com.velvatec.xiaodisdk4.blecore.xiaodilock.receiver.XIAODIBLEDataReceivedAnalyzer

/**
 * 门锁采集指纹监听 */
interface OnXIAODIBLECollectFingerListener {

    /**
     * Gets only a count and the analyzer, no fingerprint ID.
     */
    fun onTemplateCollectSuccess(fingerCollectionCcount: Long, analyzer: XIAODIBLEDataReceivedAnalyzer)

    /**
     * Adds the generated fingerprint ID as a String.
     */
    fun onCollectSuccess(generatedFingerID: String, fingerCollectionCount: Long, analyzer: XIAODIBLEDataReceivedAnalyzer)

    fun onCollectFailure(errorMsg: String, loglevel: Int)

}
