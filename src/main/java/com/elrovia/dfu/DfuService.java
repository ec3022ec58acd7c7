/*
 * Subclasses the Nordic DFU base service so its progress notification targets
 * NotificationActivity.
 */
package com.elrovia.dfu;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * 类名：DfuService
 */
public class DfuService extends DfuBaseService {
    @Override protected Class<? extends Activity> getNotificationTarget() {
        return NotificationActivity.class;
    }
}
