// Stand-in for the EZVIZ camera cloud SDK (com.videogo, not served by any registry here): an account of cameras held in memory.
package com.videogo.ui.util;

import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;
import java.util.List;

public class EZUtils {
    /** The camera at that index of the device, or null. */
    public static EZCameraInfo getCameraInfoFromDevice(EZDeviceInfo device, int index) {
        List<EZCameraInfo> l = device == null ? null : device.getCameraInfoList();
        return l == null || index < 0 || index >= l.size() ? null : l.get(index);
    }
}
