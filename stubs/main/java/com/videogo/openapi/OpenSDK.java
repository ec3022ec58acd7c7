// Stand-in for the EZVIZ camera cloud SDK (com.videogo, not served by any registry here): an account of cameras held in memory.
// The SDK object (zbjApplication.getOpenSDK()). Every call but setAccessToken needs a token, or fails with BaseException.
package com.videogo.openapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import com.videogo.exception.BaseException;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Devices live only in this in-memory list, so the account starts empty and is lost with the
 * process; no request reaches the camera cloud.
 */
public class OpenSDK {
    public static final int ERROR_NO_TOKEN = 1001, ERROR_BAD_SERIAL = 1002, ERROR_ALREADY_ADDED = 1003,
            ERROR_NO_DEVICE = 1004, ERROR_NO_CAMERA = 1005, ERROR_CAPTURE = 1006;
    private static final OpenSDK INSTANCE = new OpenSDK();
    private final List<EZDeviceInfo> account = new ArrayList<>();
    private volatile String accessToken;

    public static OpenSDK getInstance() { return INSTANCE; }

    public void setAccessToken(String token) { accessToken = token; }

    private void checkToken() throws BaseException {
        if (accessToken == null || accessToken.isEmpty()) throw new BaseException("no access token", ERROR_NO_TOKEN);
    }

    private EZDeviceInfo device(String serial) throws BaseException {
        checkToken();
        for (EZDeviceInfo d : account) if (d.getDeviceSerial().equals(serial)) return d;
        return null;
    }

    public synchronized List<EZDeviceInfo> getDeviceList(int page, int size) throws BaseException {
        checkToken();
        int from = Math.min(page * size, account.size());
        return new ArrayList<>(account.subList(from, Math.min(from + size, account.size())));
    }

    /** Used by the add-camera screen: the camera with that serial joins the account (one channel, online). */
    public synchronized void addDevice(String serial) throws BaseException {
        if (device(serial) != null) throw new BaseException("already added: " + serial, ERROR_ALREADY_ADDED);
        if (serial == null || serial.isEmpty()) throw new BaseException("no serial", ERROR_BAD_SERIAL);
        // Any non-empty serial is accepted without checking that such a device exists; it gets one
        // camera, numbered 1, and online status.
        account.add(new EZDeviceInfo(serial, "Camera " + serial, EZDeviceInfo.STATUS_ONLINE,
                new ArrayList<>(Collections.singletonList(new EZCameraInfo(1)))));
    }

    /** Writes a plain placeholder picture of the camera into the app's cache dir and returns its path. */
    public String captureCamera(String serial, int cameraNo) throws BaseException {
        EZDeviceInfo d;
        synchronized (this) { d = device(serial); }
        if (d == null) throw new BaseException("no device " + serial, ERROR_NO_DEVICE);
        boolean found = false;
        for (EZCameraInfo c : d.getCameraInfoList()) found |= c.getCameraNo() == cameraNo;
        if (!found) throw new BaseException("no camera " + cameraNo + " on " + serial, ERROR_NO_CAMERA);
        // The picture is a uniform dark grey 160x90 PNG, not a frame from any camera.
        Bitmap b = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.DKGRAY);
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            File f = new File(app.getCacheDir(), "ezcapture_" + serial + "_" + cameraNo + ".png");
            try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
            return f.getAbsolutePath();
        } catch (Exception e) {
            throw new BaseException("capture failed: " + e, ERROR_CAPTURE);
        } finally {
            b.recycle();
        }
    }

    public synchronized boolean setDeviceName(String serial, String name) throws BaseException {
        EZDeviceInfo d = device(serial);
        if (d == null || name == null || name.isEmpty()) return false;
        d.setDeviceName(name);
        return true;
    }

    public synchronized boolean deleteDevice(String serial) throws BaseException {
        EZDeviceInfo d = device(serial);
        if (d == null) throw new BaseException("no device " + serial, ERROR_NO_DEVICE);
        return account.remove(d);
    }
}
