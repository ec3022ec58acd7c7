/*
 * Drives a QR scan from end to end. The engine's scan call starts a capture screen for a result,
 * and the test pushes camera preview frames into that screen through the Robolectric camera
 * shadow. The screen's result is then handed back to the game activity. A frame that holds an
 * encoded QR code must finish the screen and reach the engine as a single recorded ORCscan call,
 * while leaving with the back key must add no call.
 */
package com.norbenex.hubri.none;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.norbenex.zxing.activity.CaptureActivity;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;
import tangram.engine.tools.EngineCalls;
import tangram.engine.tools.systoolsex;

@RunWith(RobolectricTestRunner.class)
public class QrScanTest {
    @Test
    public void scannedQrTextReachesTheEngine() throws Exception {
        YayoGameMidlet ygm = CameraJobsTest.start();
        shadowOf(ygm.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        systoolsex.GAME_ORCscan();
        IntentForResult r = shadowOf(ygm).getNextStartedActivityForResult();
        CaptureActivity scan = Robolectric.buildActivity(CaptureActivity.class, r.intent).setup().get();
        // The field is read by reflection because preview frames have to go into the very camera
        // that the capture screen opened.
        Camera cam = ReflectionHelpers.getField(scan, "camera");
        // NV21 holds a 640×480 luminance plane plus half as many bytes of interleaved chroma:
        // 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        shadowOf(cam).invokePreviewCallback(nv21); // no code: waits for the next frame
        assertFalse(scan.isFinishing());
        BitMatrix m = new QRCodeWriter().encode("LOCK-42", BarcodeFormat.QR_CODE, 640, 480);
        // Every byte is set to the neutral 128 first, and the loop then overwrites only the
        // luminance plane. Set QR modules become dark (0) and all others white (255), with pixel
        // (x, y) at y*640+x, so (10, 2) lands at 1290.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < 480; y++) for (int x = 0; x < 640; x++) nv21[y * 640 + x] = (byte) (m.get(x, y) ? 0 : 255);
        shadowOf(cam).invokePreviewCallback(nv21);
        assertTrue(scan.isFinishing());
        // Passing the original request intent lets the shadow deliver the capture screen's result
        // code and data to the matching activity-result call.
        shadowOf(ygm).receiveResult(r.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        assertArrayEquals(new Object[]{"ORCscan", "LOCK-42", 10}, EngineCalls.last("ORCscan"));
        systoolsex.GAME_ORCscan(); // the back key returns nothing
        r = shadowOf(ygm).getNextStartedActivityForResult();
        scan = Robolectric.buildActivity(CaptureActivity.class, r.intent).setup().get();
        scan.onBackPressed();
        shadowOf(ygm).receiveResult(r.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        // The count is still one, so the cancelled scan recorded nothing.
        assertEquals(1, EngineCalls.all("ORCscan").size());
    }
}
