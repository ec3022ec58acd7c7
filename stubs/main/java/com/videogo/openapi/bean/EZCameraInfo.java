// Stand-in for the EZVIZ camera cloud SDK (com.videogo, not served by any registry here): an account of cameras held in memory.
package com.videogo.openapi.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class EZCameraInfo implements Parcelable {
    private final int cameraNo;

    public EZCameraInfo(int cameraNo) { this.cameraNo = cameraNo; }

    public int getCameraNo() { return cameraNo; }

    @Override public int describeContents() { return 0; }

    @Override public void writeToParcel(Parcel p, int flags) { p.writeInt(cameraNo); }

    public static final Creator<EZCameraInfo> CREATOR = new Creator<EZCameraInfo>() {
        @Override public EZCameraInfo createFromParcel(Parcel p) { return new EZCameraInfo(p.readInt()); }
        @Override public EZCameraInfo[] newArray(int n) { return new EZCameraInfo[n]; }
    };
}
