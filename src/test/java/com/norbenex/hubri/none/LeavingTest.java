/*
 * Robolectric tests of leaving the app and of small device calls made through systools.
 * TGRM_ExitGame with 1 must show a confirm dialog and finish only after its positive button; with
 * 0 it must finish at once. SDK_ExitGame_ex must finish a second YayoGameMidlet. The last test
 * checks a toast, a 200 ms vibration, dial and view intents, and switching the locale.
 */
package com.norbenex.hubri.none;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.os.Looper;

import java.util.Locale;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import tangram.engine.tools.systools;
import tangram.engine.tools.systoolsex;

@RunWith(RobolectricTestRunner.class)
public class LeavingTest {
    YayoGameMidlet app;

    @Before
    public void start() {
        app = Robolectric.buildActivity(YayoGameMidlet.class).setup().get();
        // Runs the work posted during startup, so each test begins with an idle main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void exitAsksFirstAndYesLeaves() {
        systools.TGRM_ExitGame(1);
        // Idles so the dialog is showing before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        // An open dialog alone does not finish the activity.
        assertFalse(app.isFinishing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.isFinishing());
    }

    @Test
    public void exitWithoutAskingLeaves() {
        systools.TGRM_ExitGame(0);
        // No idle is needed here, because finishing happens within the call.
        assertTrue(app.isFinishing());
        YayoGameMidlet other = Robolectric.buildActivity(YayoGameMidlet.class).setup().get();
        systoolsex.SDK_ExitGame_ex();
        assertTrue(other.isFinishing());
    }

    @Test
    public void messagesVibrationCallsLinksAndLanguage() {
        YayoGameMidlet.showMsseage("hi");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        systools.TGRM_vibrator();
        // The shadow of the static vibrator records the duration of the last vibration.
        assertEquals(200, shadowOf(YayoGameMidlet.vibrator).getMilliseconds());
        systools.TGRM_callPhone("10086");
        Intent call = shadowOf(app).getNextStartedActivity();
        // ACTION_DIAL only opens the dialer with the number and places no call.
        assertEquals(Intent.ACTION_DIAL + " tel:10086", call.getAction() + " " + call.getData());
        systools.TGRM_callBrowser("http://127.0.0.1/a");
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://127.0.0.1/a", view.getAction() + " " + view.getData());
        systools.TGRM_setLanguage(1);
        // 1 selects English and 0 Chinese, read from the resources' configuration.
        assertEquals(Locale.ENGLISH, app.getResources().getConfiguration().getLocales().get(0));
        systools.TGRM_setLanguage(0);
        assertEquals(Locale.CHINESE, app.getResources().getConfiguration().getLocales().get(0));
    }
}
