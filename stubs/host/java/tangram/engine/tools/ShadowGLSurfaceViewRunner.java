/*
 * Runs the renderer on the main looper with null GL arguments, where Android's GLSurfaceView uses
 * its own GL thread.
 */
package tangram.engine.tools;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;

/**
 * Stand-in for the GL surface: runs the renderer on the main looper instead of a GL thread.
 * Created and changed to the view's size when it is laid out, one frame per requestRender.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceViewRunner extends ShadowGLSurfaceView {
    @RealObject private GLSurfaceView view;
    private GLSurfaceView.Renderer renderer;
    private final Handler main = new Handler(Looper.getMainLooper());
    private int width, height;
    private boolean created;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer r) {
        renderer = r;
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                if (r - l > 0 && b - t > 0 && (r - l != width || b - t != height)) {
                    width = r - l;
                    height = b - t;
                    if (!created) {
                        created = true;
                        renderer.onSurfaceCreated(null, null);
                    }
                    renderer.onSurfaceChanged(null, width, height);
                    requestRender();
                }
            }
        });
    }

    /**
     * Ignored here, so continuous mode gives no repeating frames.
     */
    @Implementation
    protected void setRenderMode(int mode) {
    }

    @Implementation
    protected void setEGLContextClientVersion(int version) {
    }

    @Implementation
    protected void requestRender() {
        main.post(new Runnable() {
            public void run() {
                if (created) renderer.onDrawFrame(null);
            }
        });
    }
}
