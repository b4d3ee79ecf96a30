/*
 * Application startup: starts Crashlytics crash reporting through Fabric, then stores the
 * application context and a main-looper handler in Utility.
 */
package com.lanberix.udiag.general;

import android.app.Application;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class DiagApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        //Crash report
        Fabric.with(this, new Crashlytics());
        Utility.setContext(this);
        Utility.setUiHandler(this.getMainLooper());
    }
}
