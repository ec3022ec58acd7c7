package com.elrovia.dfu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import no.nordicsemi.android.dfu.DfuBaseService;

@RunWith(RobolectricTestRunner.class)
public class DfuTest {
    @Test
    public void aTapOnTheDfuNotificationOpensNotificationActivityWhichClosesAtOnce() {
        Application app = RuntimeEnvironment.getApplication();
        assertNotNull(app.getPackageManager().resolveService(new Intent(app, DfuService.class), 0));
        Class<? extends Activity> target = Robolectric.buildService(DfuService.class).get().getNotificationTarget();
        assertEquals(NotificationActivity.class, target);
        // The intent DfuBaseService puts behind its notification.
        Intent tap = new Intent(app, target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, "C8:FD:19:4A:2B:3C");
        assertTrue(Robolectric.buildActivity(target, tap).setup().get().isFinishing());
    }
}
