/*
 * Shared constants, including the normal and fallback Bluetooth lock-name prefixes.
 */
package com.velvatec.xiaodisdk4.base

/**
 * 静态属性集 */
object Statics {

    const val LOCK_CIPHER_KEY_VALUE = "LOCK_CIPHER_KEY_PLACEHOLDER"

    /**
     * 蓝牙锁名 */
    const val DESSMANN_LOCKNAME_PREFIX = "LOCK_"
    /**
     * 蓝牙锁名(降级) */
    const val DESSMANN_REGLOCKNAME_PREFIX = "REGLOCK_"
}
