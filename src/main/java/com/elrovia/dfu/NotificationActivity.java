/*
 * Serves as the DFU notification's launch target, and onCreate finishes it at once, so it never
 * stays on screen.
 */
package com.elrovia.dfu;

import android.app.Activity;
import android.os.Bundle;

/**
 * 类名：NotificationActivity
 */
public class NotificationActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 点击通知后打开的界面，直接关闭
        isTaskRoot();
        finish();
    }

}
