// Stand-in for the EZVIZ camera cloud SDK (com.videogo, not served by any registry here): an account of cameras held in memory.
// The live-view screen: shows the camera given in the intent extras (no video stream in this stand-in).
package com.videogo.ui.realplay;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;

public class EZRealPlayActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EZCameraInfo camera = getIntent().getParcelableExtra("com.videogo.EXTRA_CAMERA_INFO");
        EZDeviceInfo device = getIntent().getParcelableExtra("com.videogo.EXTRA_DEVICE_INFO");
        TextView view = new TextView(this);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.BLACK);
        view.setTextColor(Color.WHITE);
        view.setText(camera == null || device == null ? "No camera"
                : device.getDeviceName() + "\n" + device.getDeviceSerial() + " / " + camera.getCameraNo());
        setContentView(view);
    }
}
