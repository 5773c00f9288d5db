package com.solrero.orphek;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application context for code that has no activity at hand.
 */
public class MyApplication extends Application {
    private static Context sAppContext = null;

    @Override
    public void onCreate() {
        super.onCreate();
        sAppContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return sAppContext;
    }
}
