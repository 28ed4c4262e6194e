package com.ixlerel.dev422322.app734758;

import android.app.Application;

/**
 * The app's Application; keeps the instance for code that has no Context of its own.
 */
public class AndromoApplication extends Application {

    /**
     * Null until onCreate runs; set once per process.
     */
    private static AndromoApplication instance;

    public static AndromoApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
