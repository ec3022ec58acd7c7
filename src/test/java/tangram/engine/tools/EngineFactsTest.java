package tangram.engine.tools;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.*;
import android.net.wifi.*;
import android.os.*;

import com.norbenex.hubri.none.YayoGameMidlet;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class EngineFactsTest {
    YayoGameMidlet app;

    @Before
    public void start() {
        app = Robolectric.buildActivity(YayoGameMidlet.class).setup().get();
        for (int i = 0; i < 30; i++) systools.TGRM_returnFunNet();
        shadowOf(Looper.getMainLooper()).idle();
        EngineCalls.clear();
    }

    @Test
    public void networkFactsFollowTheActiveNetwork() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(1, systools.TGRM_getWifiState());
        assertTrue(systools.TGRM_isNetworkConnected() && app.isNetWorkEnabled());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(0, systools.TGRM_getWifiState());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(systools.TGRM_isNetworkConnected() || app.isNetWorkEnabled());
        assertEquals("255.255.255.255", systoolsex.TGRM_getIpStr());
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(java.net.InetAddress.getByName("192.168.1.9"));
        shadowOf(app.getApplicationContext().getSystemService(WifiManager.class)).setConnectionInfo(info);
        Robolectric.buildActivity(YayoGameMidlet.class).setup();
        assertEquals("192.168.1.9", systoolsex.TGRM_getIpStr());
        YayoGameMidlet.ipStr = "";
    }

    @Test
    public void deviceAndAppFacts() {
        assertFalse(systools.TGRM_isBackground());
        assertTrue(systoolsex.getDeviceSerialId().matches("[0-9a-f]{32}"));
        assertEquals(320, systoolsex.getDeviceScreenResolutionW());
        assertEquals(470, systoolsex.getDeviceScreenResolutionH());
        assertTrue(systoolsex.getLastInstallTime() >= systoolsex.getFirstInstallTime());
        assertEquals(51, systoolsex.getVersionCode());
        assertEquals("1.0.51", systoolsex.getVersionName());
        systools.TGRM_getVersion();
        for (int i = 0; i < 30; i++) systools.TGRM_returnFunNet();
        assertEquals("[eventCallbackWithStr(1, 1.0.51, 38)]", EngineCalls.all("eventCallbackWithStr").toString());
    }

    @Test
    public void theTimerRunsFramesThatHandTheQueuedAnswersToTheEngine() throws Exception {
        systools.returnHttp("late");
        systools.TGRM_startTimer(30);
        Thread.sleep(150);
        shadowOf(Looper.getMainLooper()).idle();
        systools.TGRM_stopTimer(0);
        assertEquals("[yayoHttpOut(late)]", EngineCalls.all("yayoHttpOut").toString());
    }

    @Test
    public void payIsAnsweredUnpaidAndTheEngineChecksTheOrder() {
        systools.TGRM_Pay(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("支付未完成", ShadowToast.getTextOfLatestToast());
        assertNotNull(EngineCalls.last("ucPaycheck"));
    }
}
