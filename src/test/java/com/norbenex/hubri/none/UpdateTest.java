/*
 * Tests the app and resource update paths against a local UpdateServer on port 8080, which serves
 * an apk folder and a resource folder from temporary directories. Before each test the server IP
 * and update URL are pointed at loopback and the game activity is launched. The tests then call
 * the static systools/systoolsex entry points and poll with until(), which sleeps and drains the
 * main looper so that work finished on background threads gets its main-thread callbacks run.
 * Static state that outlives a test is reset in stop().
 */
package com.norbenex.hubri.none;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import tangram.engine.tools.EngineCalls;
import tangram.engine.tools.systools;
import tangram.engine.tools.systoolsex;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The rule creates fresh apk and res folders for each test and deletes them afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private UpdateServer server;
    private File apks, res;

    @Before
    public void start() throws Exception {
        apks = tmp.newFolder("apk");
        res = tmp.newFolder("res");
        server = new UpdateServer(8080, apks, res);
        YayoGameMidlet.SERVERIP = "127.0.0.1";
        systools.updateUrl = "http://127.0.0.1:8080/app/update/checkUpdate";
        // External storage is reported as mounted before the activity starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        EngineCalls.clear();
        Robolectric.buildActivity(YayoGameMidlet.class).setup();
        systoolsex.TGRM_checkLocalResource();
    }

    @After
    public void stop() {
        // Stopping the server frees port 8080 for the next test's server. apkDownloading is
        // static, so it is cleared to keep one test's download from carrying into the next.
        server.stop();
        systoolsex.apkDownloading = false;
    }

    /**
     * Polls up to 250 rounds of 20 ms, about 5 seconds. Each round idles the main looper so posted
     * results are processed. The final assert fails the test if the condition never became true.
     */
    private static void until(BooleanSupplier ok) throws Exception {
        for (int i = 0; i < 250 && !ok.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(ok.getAsBoolean());
    }

    /**
     * Presses the positive button of the most recent alert dialog, then runs whatever the click
     * posted.
     */
    private static void clickYes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * TGRM_returnFunNet is called before the recorded updataResult calls are read, and the list is
     * returned as text such as "[updataResult(true)]".
     */
    private static String results() {
        systools.TGRM_returnFunNet();
        return EngineCalls.all("updataResult").toString();
    }

    @Test
    public void newerApkAsksAndYesDownloadsIt() throws Exception {
        // 1.0.52 must win over 1.0.9, so version parts are compared as numbers (52 > 9), not as
        // text, where "1.0.9" would sort higher.
        Files.write(new File(apks, "njadzn-1.0.9.apk").toPath(), new byte[1]);
        Files.write(new File(apks, "njadzn-1.0.52.apk").toPath(), new byte[1]);
        // The argument decides whether an up-to-date answer is reported. With 0 no toast appears;
        // with 1 the toast shows, as the next test checks.
        systools.TGRM_checkNewVersion(1);
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        clickYes();
        // systoolsex.mDownloadId holds the id of the enqueued download, which is used here to look
        // up the request.
        DownloadManager.Request r = shadowOf(YayoGameMidlet.manager).getRequest(systoolsex.mDownloadId);
        assertEquals("http://127.0.0.1:8080/app/download/njadzn-1.0.52.apk",
                ((ShadowDownloadManager.ShadowRequest) Shadow.extract(r)).getUri().toString());
    }

    @Test
    public void sameVersionIsNewestAndSaysSoOnlyWhenAsked() throws Exception {
        Files.write(new File(apks, "njadzn-1.0.51.apk").toPath(), new byte[1]);
        systools.TGRM_checkNewVersion(0);
        // One log under the "response" tag marks the silent check as done, so the toast count can
        // be checked.
        until(() -> ShadowLog.getLogsForTag("response").size() == 1);
        assertEquals(0, ShadowToast.shownToastCount());
        systools.TGRM_checkNewVersion(1);
        until(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("当前是最新版本", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void apkDownloadCompletesToInstallOrIsAlreadyThere() throws Exception {
        // The destination is tt_tfPath plus the last segment of the download URL.
        File apk = new File(systools.tt_tfPath, "n-2.apk");
        systoolsex.GAME_DownloadAPK("http://127.0.0.1:8080/app/download/n-2.apk");
        DownloadManager.Request r = shadowOf(YayoGameMidlet.manager).getRequest(systoolsex.mDownloadId);
        assertEquals(Uri.fromFile(apk), ((ShadowDownloadManager.ShadowRequest) Shadow.extract(r)).getDestination());
        until(() -> YayoGameMidlet.mProgressDialog.isShowing());
        // Simulates the system's download-complete broadcast, carrying the same id, so the app
        // closes its progress dialog and offers to install.
        YayoGameMidlet.ygm.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, systoolsex.mDownloadId));
        until(() -> !YayoGameMidlet.mProgressDialog.isShowing());
        clickYes();
        Intent install = shadowOf(YayoGameMidlet.ygm).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("file://" + apk, install.getDataString());

        // With the file already present, a second request must not enqueue another download: the
        // request count stays at 1, and the install dialog still appears.
        Files.write(apk.toPath(), new byte[1]);
        systoolsex.GAME_DownloadAPK("http://127.0.0.1:8080/app/download/n-2.apk");
        shadowOf(getMainLooper()).idle();
        assertEquals(1, shadowOf(YayoGameMidlet.manager).getRequestCount());
        clickYes();
        assertNotNull(shadowOf(YayoGameMidlet.ygm).getNextStartedActivity());
    }

    @Test
    public void internetFrameUpdatesResourcesThenFindsThemEqual() throws Exception {
        // The server's resource folder offers one dat file and one file in a subfolder, which are
        // the two files counted below.
        Files.write(new File(res, "yayoeve0.dat").toPath(), "dat".getBytes());
        new File(res, "img").mkdir();
        Files.write(new File(res, "img/a.png").toPath(), "png".getBytes());
        File dir = new File(systools.tt_tfPath, "resource");
        // The test expects these static flags, once set, to make the TGRM_returnFunNet calls made
        // by results() run a resource check against the local server.
        systoolsex.hasCheckUdp = 666;
        systoolsex.isUDP = false;
        systoolsex.hasCheckVersion = false;
        // Two true results, one per file, together with the written resourceVersion.txt, mean the
        // whole update finished.
        until(() -> results().equals("[updataResult(true), updataResult(true)]") && new File(dir, "resourceVersion.txt").exists());
        assertEquals("[getUpdataResourceAllCount(2)]", EngineCalls.all("getUpdataResourceAllCount").toString());
        assertEquals("png", new String(Files.readAllBytes(new File(dir, "img/a.png").toPath())));
        // The .v file appears next to the dat file once that file has been updated.
        assertTrue(new File(dir, "yayoeve0.dat.v").exists());

        EngineCalls.clear();
        // A second check after the update finds the local resources equal to the server's, so the
        // count is 0.
        systoolsex.hasCheckVersion = false;
        until(() -> { systools.TGRM_returnFunNet(); return EngineCalls.last("getUpdataResourceAllCount") != null; });
        assertEquals("[getUpdataResourceAllCount(0)]", EngineCalls.all("getUpdataResourceAllCount").toString());
    }

    @Test
    public void aResourceServerThatIsDownGivesACountOf0() throws Exception {
        // With no server to answer, the count reported is also 0, the same as when nothing needs
        // updating.
        server.stop();
        systoolsex.hasCheckUdp = 666;
        systoolsex.isUDP = false;
        systoolsex.hasCheckVersion = false;
        until(() -> { systools.TGRM_returnFunNet(); return EngineCalls.last("getUpdataResourceAllCount") != null; });
        assertEquals("[getUpdataResourceAllCount(0)]", EngineCalls.all("getUpdataResourceAllCount").toString());
    }

    @Test
    public void fileNameOutsideResourceFails() throws Exception {
        // Feeds a server answer straight into the parser. The entry whose updateType "../x" points
        // outside the resource folder must produce the false result.
        systoolsex.analyticHttpResourceJson("{result:1,newVersion:'2',datUrl:'',datVersion:0,"
                + "otherList:[{updateUrl:'',updateVersion:1,updateType:'../x'}]}");
        until(() -> results().equals("[updataResult(true), updataResult(false)]"));
    }

    @Test
    public void shortDownloadFails() throws Exception {
        File dat = new File(systools.tt_tfPath, "resource/yayoeve0.dat");
        Files.write(dat.toPath(), "old".getBytes());
        // Opens a one-connection server on a free loopback port that sends a truncated response.
        ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket s = ss.accept()) {
                s.getInputStream().read(new byte[4096]);
                // The header promises 9 body bytes, but only "abc" (3 bytes) is sent before the
                // socket closes.
                s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 9\r\n\r\nabc".getBytes());
            } catch (Exception e) { }
        }).start();
        systoolsex.analyticHttpResourceJson("{result:1,newVersion:'2',datUrl:'http://127.0.0.1:"
                + ss.getLocalPort() + "/d',datVersion:3,otherList:[]}");
        // The short body must yield a false result, leave no .v marker behind and keep the old
        // file contents.
        until(() -> results().equals("[updataResult(false)]"));
        assertFalse(new File(systools.tt_tfPath, "resource/yayoeve0.dat.v").exists());
        assertEquals("old", new String(Files.readAllBytes(dat.toPath())));
        ss.close();
    }
}
