package com.torlelor.WoodpeckerBirdSounds;

import android.app.Application;

/**
 * The app's process starts here, before any screen or service: the network checker gets its
 * context.
 */
public class WoodpeckerApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityChecker.init(this);
    }
}
