/*
 * Generic command callback with a nullable success response or an integer error code.
 */
package com.velvatec.xiaodisdk4.listener

interface OnResponseListener {

    fun onSuccess(response: Any?)

    fun onFail(errorCode: Int)

}
