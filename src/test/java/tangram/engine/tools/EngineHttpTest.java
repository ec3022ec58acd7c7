package tangram.engine.tools;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.*;
import android.os.*;

import com.norbenex.hubri.none.YayoGameMidlet;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EngineHttpTest {
    HttpServer server;
    String url;

    @Before
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body = path.equals("/pic") ? png.toByteArray()
                    : path.equals("/echo") ? ("got:" + new String(ex.getRequestBody().readAllBytes())).getBytes()
                    : "not a picture".getBytes();
            int code = path.equals("/missing") ? 404 : 200;
            ex.sendResponseHeaders(code, path.equals("/empty") ? -1 : body.length);
            if (!path.equals("/empty")) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        Robolectric.buildActivity(YayoGameMidlet.class).setup();
        for (int i = 0; i < 30; i++) frame();
        EngineCalls.clear();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    static void frame() {
        systools.TGRM_returnFunNet();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(Callable<Boolean> done, boolean frames) throws Exception {
        for (int i = 0; i < 250 && !done.call(); i++) {
            Thread.sleep(20);
            if (frames) frame();
        }
        assertTrue(done.call());
    }

    @Test
    public void httpAnswerReachesTheEngineAndAFailedRequestAnEmptyOne() throws Exception {
        systools.TGRM_HttpGet(url + "/echo", "{\"a\":1}");
        waitFor(() -> EngineCalls.last("yayoHttpOut") != null, true);
        assertEquals("yayoHttpOut(got:{\"a\":1})", EngineCalls.all("yayoHttpOut").get(0));
        EngineCalls.clear();
        server.stop(0);
        systools.TGRM_HttpGet(url + "/echo", "{}");
        waitFor(() -> EngineCalls.last("yayoHttpOut") != null, true);
        assertEquals("[yayoHttpOut()]", EngineCalls.all("yayoHttpOut").toString());
    }

    @Test
    public void anEngineRequestDuringTheResourceCheckGetsItsOwnAnswer() throws Exception {
        systoolsex.isUpDataResource = true;   // as getHttpResourceFileVersion sets it
        YayoNetwork.postStr("v", url + "/echo", true);
        systools.TGRM_HttpGet(url + "/echo", "w");
        waitFor(() -> systoolsex.httpJsonReslut != null, false);
        assertEquals("got:v", systoolsex.httpJsonReslut);
        systoolsex.httpJsonReslut = null;
        waitFor(() -> EngineCalls.last("yayoHttpOut") != null, true);
        assertEquals("[yayoHttpOut(got:w)]", EngineCalls.all("yayoHttpOut").toString());
    }

    @Test
    public void pictureIsDownloadedResizedWithProgress() throws Exception {
        systools.TGRM_DownLoad(url + "/pic", "down/a.jpg", true, 7, 10 << 16 | 5);
        waitFor(() -> EngineCalls.last("yayoDownloadResult") != null, true);
        assertEquals("[yayoDownloadResult(true, 7)]", EngineCalls.all("yayoDownloadResult").toString());
        assertTrue(EngineCalls.all("yayoGetFileprec").contains("yayoGetFileprec(100)"));
        Bitmap saved = BitmapFactory.decodeFile(systools.tt_tfPath + "down/a.jpg");
        assertEquals(10, saved.getWidth());
        assertEquals(5, saved.getHeight());
        server.stop(0);
        systools.TGRM_DownLoad(url + "/pic", "down/a.jpg", false, 8, 10 << 16 | 5);
        waitFor(() -> EngineCalls.all("yayoDownloadResult").contains("yayoDownloadResult(true, 8)"), true);
    }

    @Test
    public void failedDownloadsReportFalse() throws Exception {
        systools.TGRM_DownLoad(url + "/missing", "down/m.jpg", false, 1, 1 << 16 | 1);
        systools.TGRM_DownLoad(url + "/empty", "down/e.jpg", false, 2, 1 << 16 | 1);
        systools.TGRM_DownLoad(url + "/text", "down/t.jpg", false, 3, 1 << 16 | 1);
        waitFor(() -> EngineCalls.all("yayoDownloadResult").size() == 3, true);
        for (int id = 1; id <= 3; id++) {
            assertTrue(EngineCalls.all("yayoDownloadResult").contains("yayoDownloadResult(false, " + id + ")"));
        }
    }
}
