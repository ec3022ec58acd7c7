/*
 * Robolectric tests of systoolsex's camera jobs against the OpenSDK held by zbjApplication. They
 * cover loading the list from the tokens, sending the list and a picture path to the engine,
 * opening live view, renaming, adding a typed serial and deleting. Engine calls are recorded as
 * text in EngineCalls; heard runs frames and the main looper until a call with the wanted prefix
 * appears. setUp leaves the account holding only S1, so every test starts from the same one-camera
 * list.
 */
package com.norbenex.hubri.none;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;
import com.videogo.openapi.OpenSDK;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;
import com.videogo.scan.main.CaptureActivity;
import com.videogo.ui.realplay.EZRealPlayActivity;
import java.io.File;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import tangram.engine.tools.EngineCalls;
import tangram.engine.tools.systools;
import tangram.engine.tools.systoolsex;

@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {
    /**
     * This is the opening of the engine call that carries the camera list as JSON; tests append
     * the device entries they expect.
     */
    static final String LIST = "eventCallbackWithStr(2, {\"cameraList\":[{\"deviceName\":";
    YayoGameMidlet ygm;

    /** Starts the app with no queued events; the camera account holds S1 and the engine gave its tokens. */
    static YayoGameMidlet start() {
        YayoGameMidlet.SERVERIP = "127.0.0.1";
        EngineCalls.clear();
        // Empties the engine's event strings so nothing left from an earlier test is handed out.
        Arrays.fill(systools.eventStr, null);
        return Robolectric.buildActivity(YayoGameMidlet.class).setup().get();
    }

    /** The first engine call that starts with prefix, waiting (frames + main looper) up to 3 s. */
    static String heard(String prefix) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            // A frame hands queued events to the engine, recorded in EngineCalls; idling the
            // looper runs the posted work.
            systools.TGRM_returnFunNet();
            shadowOf(getMainLooper()).idle();
            // EngineCalls.all takes the function name, that is, the prefix up to '(': for example,
            // eventCallbackWithStr.
            for (String c : EngineCalls.all(prefix.substring(0, prefix.indexOf('(')))) if (c.startsWith(prefix)) return c;
            Thread.sleep(10);
        }
        // Returns null after about 3 s; callers assert that the result is not null.
        return null;
    }

    @Before
    public void setUp() throws Exception {
        ygm = start();
        OpenSDK sdk = zbjApplication.getOpenSDK();
        sdk.setAccessToken("acc");
        // Deletes whatever the account holds, then adds S1.
        for (EZDeviceInfo d : sdk.getDeviceList(0, 99)) sdk.deleteDevice(d.getDeviceSerial());
        sdk.addDevice("S1");
        // Giving the tokens loads the camera list, as the first test checks.
        systoolsex.setEZToken("acc", "id", "sub");
    }

    @Test
    public void setEZTokenLoadsTheCamerasAndNoTokenLeavesNone() {
        assertEquals("S1", systoolsex.cameraList.get(0).getDeviceSerial());
        // Null tokens leave the list null, not empty.
        systoolsex.setEZToken(null, null, null);
        assertNull(systoolsex.cameraList);
    }

    @Test
    public void refreshEZDeviceListSendsTheListAsJson() throws Exception {
        systoolsex.refreshEZDeviceList();
        assertNotNull(heard(LIST + "\"Camera S1\",\"Status\":1}]}, 15)"));
    }

    @Test
    public void refreshEZPicSendsThePicturePathOr1() throws Exception {
        systoolsex.refreshEZPic(0);
        String c = heard("eventCallbackWithStr(1, /");
        // "eventCallbackWithStr(1, " is 24 characters and ", 15)" is 5, so the substring is the
        // picture path, which must name an existing file.
        assertTrue(new File(c.substring(24, c.length() - 5)).isFile());
        EngineCalls.clear();
        zbjApplication.getOpenSDK().setAccessToken(null);
        systoolsex.refreshEZPic(0);
        // With the token cleared, 1 is sent where the path was.
        assertNotNull(heard("eventCallbackWithStr(1, 1, 15)"));
    }

    @Test
    public void monitorEZDeviceOpensTheLiveView() {
        systoolsex.monitorEZDevice(0);
        IntentForResult r = shadowOf(ygm).getNextStartedActivityForResult();
        // The request code lets YayoGameMidlet tell this result apart from others.
        assertEquals(systoolsex.EZ_REQUEST_CODE, r.requestCode);
        assertEquals(EZRealPlayActivity.class.getName(), r.intent.getComponent().getClassName());
        EZDeviceInfo d = r.intent.getParcelableExtra("com.videogo.EXTRA_DEVICE_INFO");
        EZCameraInfo c = r.intent.getParcelableExtra("com.videogo.EXTRA_CAMERA_INFO");
        // S1's camera is numbered 1.
        assertEquals("S1 1", d.getDeviceSerial() + " " + c.getCameraNo());
    }

    @Test
    public void setEZDeviceNameRenamesAndRefreshes() throws Exception {
        systoolsex.TGRM_setEZDeviceName(1, "Door");
        // heard searches all recorded calls, so the rename answer and the refreshed list must both
        // arrive, but their order is not checked.
        assertNotNull(heard("eventCallback(1, 1, 85)"));
        assertNotNull(heard(LIST + "\"Door\""));
    }

    @Test
    public void addEZDeviceAddsTheTypedSerialAndRefreshes() throws Exception {
        systoolsex.addEZDevice();
        IntentForResult r = shadowOf(ygm).getNextStartedActivityForResult();
        assertEquals(systoolsex.EZ_ADD_CAMERA_RESULT_CODE, r.requestCode);
        // Builds the scan screen the intent names, as the system would.
        Activity add = Robolectric.buildActivity(CaptureActivity.class, r.intent).setup().get();
        // The screen's first content child holds the serial field at index 0 and the confirm
        // button at index 1.
        ViewGroup g = (ViewGroup) ((ViewGroup) add.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) g.getChildAt(0)).setText("S2");
        g.getChildAt(1).performClick();
        assertTrue(add.isFinishing());
        // Delivers the add screen's result to YayoGameMidlet; the list heard afterwards must hold
        // S1 and then S2.
        shadowOf(ygm).receiveResult(r.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        assertNotNull(heard(LIST + "\"Camera S1\",\"Status\":1},{\"deviceName\":\"Camera S2\""));
    }

    @Test
    public void deleteEZDeviceDeletesAndAGoneDeviceFails() throws Exception {
        systoolsex.deleteEZDevice(0);
        assertNotNull(heard("eventCallback(4, 1, 15)"));
        systoolsex.deleteEZDevice(0); // the list still names the deleted camera
        // The second delete fails and reports 0.
        assertNotNull(heard("eventCallback(4, 0, 15)"));
        // Idles once more so the failure toast is shown before it is read.
        shadowOf(getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("删除失败，错误码："));
    }
}
