package com.norbenex.hubri.none;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import tangram.engine.tools.EngineCalls;
import tangram.engine.tools.systools;

/**
 * Starts the app under Robolectric (the host here), lets it run a few simulated seconds with the
 * engine's frame timer, prints what the engine stand-in heard and saves a screenshot to
 * target/screenshot.png. Run: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        YayoGameMidlet app = Robolectric.buildActivity(YayoGameMidlet.class).setup().get();
        systools.TGRM_startTimer(30);
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        systools.TGRM_stopTimer(0);
        System.out.println("engine heard " + EngineCalls.CALLS.size() + " calls");
        View root = app.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File out = new File("target/screenshot.png");
        try (FileOutputStream o = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }
}
