/*
 * Tests TGRM_showLargePhoto against a real local HTTP server. A served 40 by 30 PNG must appear in
 * ShowImageActivity's ImageView, and a tap must finish the activity. A body that is not an image
 * must leave the view without a drawable. NATIVE graphics mode lets Bitmap encode and decode real
 * pixels.
 */
package com.norbenex.hubri.none;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import com.norbenex.njadzn.ShowImageActivity;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import tangram.engine.tools.systools;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LargePhotoTest {
    YayoGameMidlet ygm;

    ImageView show(String url) {
        // The call only starts ShowImageActivity; the test builds that activity from the recorded
        // intent and returns its first content child.
        systools.TGRM_showLargePhoto(url);
        ShowImageActivity a = Robolectric.buildActivity(ShowImageActivity.class, shadowOf(ygm).getNextStartedActivity()).setup().get();
        return (ImageView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static void idle(int ms) throws InterruptedException {
        // Sleeps in 10 ms steps and idles the main looper after each, so background loading and
        // posted UI updates both move on; ms / 10 rounds down.
        for (int i = 0; i < ms / 10; i++) { Thread.sleep(10); shadowOf(getMainLooper()).idle(); }
    }

    @Test
    public void showsTheServedPictureATapClosesItABadOneStaysPlain() throws Exception {
        ygm = CameraJobsTest.start();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        AtomicInteger served = new AtomicInteger();
        // Port 0 lets the system choose a free port, which is read back below.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            // Any path other than /a.png gets a plain-text body with status 200, so only decoding
            // can fail.
            byte[] b = x.getRequestURI().getPath().equals("/a.png") ? png.toByteArray() : "no picture".getBytes();
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
            // Counts finished answers so the test knows the bad picture was sent.
            served.incrementAndGet();
        });
        s.start();
        try {
            String base = "http://127.0.0.1:" + s.getAddress().getPort();
            ImageView v = show(base + "/a.png");
            for (int i = 0; i < 300 && v.getDrawable() == null; i++) idle(10);
            // A width of 40 matches the served bitmap.
            assertEquals(40, ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth());
            v.performClick();
            assertTrue(((ShowImageActivity) v.getContext()).isFinishing());
            ImageView bad = show(base + "/bad.png");
            for (int i = 0; i < 300 && served.get() < 2; i++) idle(10);
            // After the second answer, 300 ms more give a decode result time to reach the view
            // before the test checks that it stayed empty.
            idle(300);
            assertNull(bad.getDrawable());
        } finally {
            // stop(0) closes the server at once, even when an assert failed.
            s.stop(0);
        }
    }
}
