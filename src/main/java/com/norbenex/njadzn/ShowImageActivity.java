/*
 * Builds its full-screen view in code and downloads the picture on a plain background thread. Only
 * the view update is posted back through runOnUiThread. load makes one HTTP fetch with 10-second
 * connect and read timeouts and turns every failure into null, so a failed download just leaves
 * the black screen up.
 */
package com.norbenex.njadzn;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shows the picture at the extra "imgUrl" full screen on black (systools.TGRM_showLargePhoto).
 * A tap anywhere closes it; a picture that cannot be loaded leaves the screen plain.
 */
public class ShowImageActivity extends Activity {
    private ImageView imageView;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView below, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        imageView = new ImageView(this);
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });
        setContentView(imageView);
        // A missing extra gives null here; new URL(null) then throws inside load, where the
        // exception is caught and logged.
        final String imgUrl = getIntent().getStringExtra("imgUrl");
        // Network access is not allowed on the main thread, so the download runs on its own
        // thread.
        new Thread(new Runnable() {
            @Override public void run() {
                final Bitmap bitmap = load(imgUrl);
                if (bitmap != null) runOnUiThread(new Runnable() {
                    @Override public void run() {
                        imageView.setImageBitmap(bitmap);
                    }
                });
            }
        }).start();
    }

    /** The picture at imgUrl, or null when it cannot be had. */
    private static Bitmap load(String imgUrl) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(imgUrl).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            try (InputStream in = conn.getInputStream()) {
                // decodeStream also returns null for bytes that are not an image, and onCreate
                // treats that the same as a failed download.
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            Log.w("ShowImageActivity", "cannot load " + imgUrl + ": " + e);
            return null;
        } finally {
            // Runs on success and failure alike, after try-with-resources has already closed the
            // stream.
            if (conn != null) conn.disconnect();
        }
    }
}
