/*
 * Reports an open-lock outcome as a response object or an integer error code.
 */
package com.velvatec.xiaodisdk4.listener

interface OnOpenListener {
    fun openSuccess(response: Any)

    fun openFail(errorCode: Int)
}
