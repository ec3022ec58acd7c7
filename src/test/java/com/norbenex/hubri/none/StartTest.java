/*
 * Launches the game activity and checks what it handed to the engine at start: the recorded
 * yayoInitMidlet call with two integer arguments, and that a yayoSetStateH call happened at all.
 */
package com.norbenex.hubri.none;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tangram.engine.tools.EngineCalls;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startHandsTheSurfaceSizeAndStatusBarToTheEngine() {
        EngineCalls.clear();
        Robolectric.buildActivity(YayoGameMidlet.class).setup();
        // Runs the tasks still queued on the main looper after setup, before the recorded engine
        // calls are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new Object[]{"yayoInitMidlet", 320, 470}, EngineCalls.last("yayoInitMidlet"));
        assertNotNull(EngineCalls.last("yayoSetStateH"));
    }
}
