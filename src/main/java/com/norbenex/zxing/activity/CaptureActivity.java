/*
 * Opens the camera in onResume once the CAMERA permission is held. It releases the camera in
 * onPause, onDestroy and after a successful read, so a null camera field means no open session.
 * The preview may start before the SurfaceView exists. surfaceCreated then sets hasSurface and
 * restarts the preview, so frames are also drawn on screen. Each preview frame reaches
 * onPreviewFrame, which hands the frame's luminance plane to one shared QRCodeReader.
 */
package com.norbenex.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * QR scan screen, started by systoolsex.GAME_ORCscan for request 10. Decodes QR codes in the camera's
 * NV21 preview frames; the first one read is returned as RESULT_OK with the text in the extra
 * {@link #RESULT}. Frames that do not decode wait for the next one; the back key returns RESULT_CANCELED.
 */
public class CaptureActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {
    public static final String RESULT = "result";
    private static final String TAG = "CaptureActivity";

    private final QRCodeReader reader = new QRCodeReader();
    private SurfaceView surfaceView;
    private boolean hasSurface;
    private Camera camera;
    /**
     * Preview size, read once in openCamera; onPreviewFrame needs it to know how many bytes of
     * each frame form the luminance plane.
     */
    private int width, height;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        surfaceView = new SurfaceView(this);
        surfaceView.getHolder().addCallback(this);
        setContentView(surfaceView);
    }

    @Override protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= 23
                && checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Returns without a camera; onRequestPermissionsResult opens it when access is granted
            // and closes the screen otherwise.
            requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 1);
            return;
        }
        openCamera();
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults, as when the request is interrupted, counts as a denial and ends
        // the screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) openCamera();
        else finish();
    }

    @Override protected void onPause() {
        releaseCamera();
        super.onPause();
    }

    @Override protected void onDestroy() {
        releaseCamera();
        super.onDestroy();
    }

    private void openCamera() {
        // Both onResume and the permission result can call this, so a second call must not open
        // the camera again.
        if (camera != null) return;
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot open the camera: " + e);
        }
        // Camera.open returns null on a device with no back-facing camera, and the catch leaves
        // the field null when opening fails; either way the screen closes.
        if (camera == null) {
            finish();
            return;
        }
        Camera.Parameters p = camera.getParameters();
        if (p.getSupportedFocusModes() != null
                && p.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(p);
        }
        // The preview size is never changed here, so this is the size of every NV21 frame passed
        // to onPreviewFrame.
        width = p.getPreviewSize().width;
        height = p.getPreviewSize().height;
        // Rotates only the picture on screen; the bytes handed to onPreviewFrame keep the sensor's
        // orientation.
        camera.setDisplayOrientation(90);
        startPreview();
    }

    /** Starts the preview, on the surface when there is one (under a test host there is none). */
    private void startPreview() {
        if (camera == null) return;
        // Stopping first lets surfaceCreated call this again after openCamera has already started
        // a preview without a display.
        camera.stopPreview();
        if (hasSurface) {
            try {
                camera.setPreviewDisplay(surfaceView.getHolder());
            } catch (IOException e) {
                Log.w(TAG, "no preview display: " + e);
            }
        }
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    private void releaseCamera() {
        if (camera == null) return;
        // Cleared before release so that no frame callback runs against a released camera.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    @Override public void onPreviewFrame(byte[] data, Camera cam) {
        // Drops frames that were already queued after releaseCamera, so a result is never set or
        // finished twice.
        if (camera == null) return;
        // The first width×height bytes of an NV21 frame are its luminance plane, so the whole
        // frame is used as the crop, unmirrored. For example, a 640×480 preview gives 307200
        // luminance bytes.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            String text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            // Released before finish so that no later frame can produce a second result.
            releaseCamera();
            setResult(RESULT_OK, new Intent().putExtra(RESULT, text));
            finish();
        } catch (ReaderException e) {
            // no QR code in this frame: wait for the next one
        }
    }

    @Override public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        startPreview();
    }

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }

    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera stays open; the next startPreview simply skips setPreviewDisplay while no
        // surface exists.
        hasSurface = false;
    }
}
