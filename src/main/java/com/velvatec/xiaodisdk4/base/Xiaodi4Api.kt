/*
 * A prepared request; calling request() starts it.
 */
package com.velvatec.xiaodisdk4.base

interface Xiaodi4Api {
    fun request()
}
