/*
 * GLSurfaceView calls this on its GL thread. Each size change goes to systools.sstl, and every
 * frame drains the mouse, input and net queues in that order.
 */
package tangram.engine.tools;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** Hands the surface size to the engine and runs the engine's queues once a frame. */
public class NdkGLRenderer implements GLSurfaceView.Renderer {
    /**
     * This is never reset, so only the first onSurfaceChanged starts the engine and every later
     * size change just resizes it.
     */
    private boolean inited = false;

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        if (!inited) {
            inited = true;
            systools.sstl.yayoInitMidlet(width, height);
        } else {
            systools.sstl.yayoRsetWindows(width, height);
        }
    }

    public void onDrawFrame(GL10 gl) {
        systools.TGRM_returnFunMouse();
        systools.TGRM_returnFunInput();
        systools.TGRM_returnFunNet();
    }
}
