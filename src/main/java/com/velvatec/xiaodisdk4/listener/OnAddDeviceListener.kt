/*
 * Receives how adding a lock ended: addSuccess with its identifiers, keys and versions, or
 * addFailure with a code.
 */
package com.velvatec.xiaodisdk4.listener

/**
 * 锁注册结果监听 */
interface OnAddDeviceListener {

    fun addSuccess(lockMac: String?, rootKey: String?, lockSn: String?, lockChannelPwd: String?, lockSoftwareVersion: String?, lockSeid: String?)

    fun addFailure(errorCode: Int?)

}
