/*
 * Callback for the manager-password check; failure carries a message and a log level, not a
 * numeric code.
 */
package com.velvatec.xiaodisdk4.listener

import com.velvatec.xiaodisdk4.blecore.xiaodilock.receiver.XIAODIBLEDataReceivedAnalyzer

/**
 * 门锁校验管理员密码 结果监听 */
interface OnXIAODIBLECheckManagePasswordListener {

    fun onCheckSuccess(analyzer: XIAODIBLEDataReceivedAnalyzer)

    fun onCheckFailure(errorMsg: String, loglevel: Int)

    /**
     * Delivers an analyzer, just as the success callback does.
     */
    fun onClear(analyzer: XIAODIBLEDataReceivedAnalyzer)

}
