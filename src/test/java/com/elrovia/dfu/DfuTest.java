/*
 * A single test of the firmware update path. It writes a small zip, starts the update through
 * DfuServiceInitiator as DfuService and runs that service by hand until it stops itself. It then
 * checks the notification left behind: its content intent must name NotificationActivity, and that
 * activity must already be finishing right after setup.
 */
package com.elrovia.dfu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import no.nordicsemi.android.dfu.DfuServiceInitiator;
import stubs.lock.LockStandIn;

@RunWith(RobolectricTestRunner.class)
public class DfuTest {
    @Test
    public void anUpdateOfTheLockPostsItsNotificationWhoseTapOpensNotificationActivityWhichClosesAtOnce()
            throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File zip = File.createTempFile("firmware", ".zip");
        // The zip holds one 4-byte application.bin entry, whose contents the test never reads.
        zip.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("application.bin"));
            out.write(new byte[4]);
        }
        // This creates the notification channel the update library posts to, before the service
        // runs.
        DfuServiceInitiator.createDfuNotificationChannel(app);
        new DfuServiceInitiator(LockStandIn.address).setZip(zip.getPath()).start(app, DfuService.class);
        // In Robolectric, start only records the service start, so the test takes that intent and
        // builds the service from it.
        Intent started = shadowOf(app).getNextStartedService();
        // The update runs on the IntentService's thread. Off a phone the library reads no file from the zip (it names
        // the entries by their path under the working directory, "/" on a phone), so it ends at once: upload failed.
        DfuService service = Robolectric.buildService(DfuService.class, started).create().startCommand(0, 1).get();
        // Polls up to 200 times 50 ms, 10 s in all, for the service to call stopSelf.
        for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(50);
        }
        // Only the first notification posted is checked.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(NotificationActivity.class, tap).setup().get().isFinishing());
    }
}
