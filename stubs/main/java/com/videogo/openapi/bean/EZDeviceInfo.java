// Stand-in for the EZVIZ camera cloud SDK (com.videogo, not served by any registry here): an account of cameras held in memory.
package com.videogo.openapi.bean;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.List;

/**
 * Holds only serial, name, status and cameras, far fewer fields than the SDK's device info.
 */
public class EZDeviceInfo implements Parcelable {
    public static final int STATUS_ONLINE = 1;
    private final String deviceSerial;
    private String deviceName;
    private final int status;
    private final List<EZCameraInfo> cameraInfoList;

    public EZDeviceInfo(String deviceSerial, String deviceName, int status, List<EZCameraInfo> cameraInfoList) {
        this.deviceSerial = deviceSerial; this.deviceName = deviceName; this.status = status; this.cameraInfoList = cameraInfoList;
    }

    public String getDeviceSerial() { return deviceSerial; }

    public String getDeviceName() { return deviceName; }

    public void setDeviceName(String deviceName) { this.deviceName = deviceName; }

    public int getStatus() { return status; }

    public List<EZCameraInfo> getCameraInfoList() { return cameraInfoList; }

    @Override public int describeContents() { return 0; }

    @Override public void writeToParcel(Parcel p, int flags) {
        p.writeString(deviceSerial); p.writeString(deviceName); p.writeInt(status); p.writeTypedList(cameraInfoList);
    }

    public static final Creator<EZDeviceInfo> CREATOR = new Creator<EZDeviceInfo>() {
        @Override public EZDeviceInfo createFromParcel(Parcel p) {
            return new EZDeviceInfo(p.readString(), p.readString(), p.readInt(), p.createTypedArrayList(EZCameraInfo.CREATOR));
        }
        @Override public EZDeviceInfo[] newArray(int n) { return new EZDeviceInfo[n]; }
    };
}
