/*
 * Initializes the Blankj utility library with this Application when the process starts, and
 * exposes the OpenSDK singleton through a static getter.
 */
package com.norbenex.hubri.none;

import android.app.Application;

import com.blankj.utilcode.util.Utils;
import com.videogo.openapi.OpenSDK;

public class zbjApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.init(this);
    }

    public static OpenSDK getOpenSDK() {
        return OpenSDK.getInstance();
    }
}
