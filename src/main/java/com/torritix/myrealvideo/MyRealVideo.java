/*
 * Application class that keeps a static reference to itself once created and, at process start,
 * starts crash reporting, analytics and the connection check, each given this application.
 */
package com.torritix.myrealvideo;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.torritix.myrealvideo.mobileservices.CrashReportingService;
import com.torritix.myrealvideo.mobileservices.AnalyticsService;
import com.torritix.myrealvideo.util.ConnectionCheck;

public class MyRealVideo extends Application {
    private static MyRealVideo instance;

    public static MyRealVideo getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs MultiDex as soon as the base context is attached, before onCreate runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line has run.
        instance = this;
        CrashReportingService.getInstance().start(this);
        AnalyticsService.getInstance().initialize(this);
        ConnectionCheck.getInstance().enable(this);
    }
}
