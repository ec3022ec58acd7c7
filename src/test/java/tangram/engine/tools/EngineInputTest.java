package tangram.engine.tools;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.*;
import android.view.MotionEvent.*;

import com.norbenex.hubri.none.YayoGameMidlet;

import java.util.Arrays;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineInputTest {
    YayoGameMidlet app;

    @Before
    public void start() {
        systools.inputIsShow = false;
        app = Robolectric.buildActivity(YayoGameMidlet.class).setup().get();
        frames(30);
        EngineCalls.clear();
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            systools.YayoAndroidSurface.requestRender();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static MotionEvent touch(int action, int... xy) {
        PointerProperties[] pp = new PointerProperties[xy.length / 2];
        PointerCoords[] pc = new PointerCoords[pp.length];
        for (int i = 0; i < pp.length; i++) {
            pp[i] = new PointerProperties();
            pp[i].id = i;
            pc[i] = new PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, pp.length, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchesAndKeysReachTheEngineOnTheNextFrame() {
        systools.YayoAndroidSurface.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << 8, 10, 20, 50, 60));
        frames(1);
        systools.YayoAndroidSurface.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << 8, 10, 20, 50, 60));
        systools.YayoAndroidSurface.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 12, 22));
        systools.YayoAndroidSurface.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 13, 23));
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        frames(1);
        StringBuilder heard = new StringBuilder();
        for (Object[] c : EngineCalls.CALLS) heard.append(EngineCalls.format(c)).append(' ');
        assertEquals("yayoMouseDown(10, 20) yayoMouseDown2(50, 60) yayoMouseMove(12, 22) yayoMouseUp(13, 23) "
                + "yayoMouseUp2(50, 60) yayoKeyPress(4) yayoKeyRelease(4) ", heard.toString());
    }

    @Test
    public void inputDialogSendsTypedTextAndEnterClosesItWithKey9() {
        systools.TGRM_getInput(2, 7, "");
        frames(1);
        assertTrue(systools.etDialog.isShowing());
        assertEquals(Gravity.BOTTOM, systools.etDialog.getWindow().getAttributes().gravity);
        assertEquals(InputType.TYPE_CLASS_PHONE, systools.mTextView.getInputType());
        systools.etDialog.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 6));
        systools.mTextView.setText("138");
        systools.mTextView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertFalse(systools.etDialog.isShowing());
        frames(1);
        assertEquals(Arrays.asList("yayoInput(138, 7)"), EngineCalls.all("yayoInput"));
        assertEquals(Arrays.asList("yayoKeyPress(9)"), EngineCalls.all("yayoKeyPress"));
        assertEquals("yayoMouseDown(5, 6)", EngineCalls.all("yayoMouseDown").get(0));
        systools.TGRM_getInput(0, 0, "abc");
        frames(1);
        assertTrue(systools.etDialog.isShowing());
        assertEquals("yayoInput(abc, 0)", EngineCalls.all("yayoInput").get(1));
        systoolsex.GAME_hideInput();
        frames(1);
        assertFalse(systools.etDialog.isShowing());
        assertEquals(2, EngineCalls.all("yayoKeyPress").size());
    }

    @Test
    public void inputKindsSetTheKeyboard() {
        systools.TGRM_getInput(3, 0, "");
        frames(1);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, systools.mTextView.getInputType());
        systools.TGRM_getInput(0, 0, "");
        frames(1);
        assertEquals(InputType.TYPE_CLASS_TEXT, systools.mTextView.getInputType());
        systools.TGRM_getInput(1, 0, "");
        frames(1);
        assertTrue(systools.mTextView.getKeyListener() instanceof DigitsKeyListener);
        systools.mTextView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MINUS));
        systools.mTextView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7));
        frames(1);
        assertEquals(Arrays.asList("yayoInput(7, 0)"), EngineCalls.all("yayoInput"));
    }

    @Test
    public void queuesHandOverInputAtOnceAndOneAnswerOrEventAFrameNewestFirst() {
        systools.lastinputstrex[0] = "x";
        systools.lastinputstrex[1] = "y";
        systools.returnHttp("a");
        systools.returnHttp("b");
        systools.sstl.callBackWithStr(1, "e1", 0);
        systools.sstl.callBackWithStr(2, "e2", 0);
        frames(1);
        assertEquals(Arrays.asList("yayoInput(x, 0)", "yayoInput(y, 0)"), EngineCalls.all("yayoInput"));
        assertEquals(Arrays.asList("yayoHttpOut(b)"), EngineCalls.all("yayoHttpOut"));
        frames(2);
        assertEquals(Arrays.asList("yayoHttpOut(b)", "yayoHttpOut(a)"), EngineCalls.all("yayoHttpOut"));
        assertEquals(Arrays.asList("eventCallbackWithStr(2, e2, 0)", "eventCallbackWithStr(1, e1, 0)"),
                EngineCalls.all("eventCallbackWithStr"));
    }
}
