/*
 * Stores the application context in a static field during onCreate. getContext returns null until
 * then, but Android creates the Application before any activity.
 */
package com.dalravik.djmatamematameoffline;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the helpers that are called without one.
 */
public class MainApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}
