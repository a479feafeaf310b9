package org.welbenix.android;

import android.app.Application;
import android.provider.Settings;

/**
 * The app's process: its Application is {@link App}, since ContextWrapper has had an instance
 * getDeviceId() since API 34, which a static one in an Application may not hide.
 */
public class SpkApplication {
    static Application app;

    public static class App extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            app = this;
            AppConfigInitializer.initDefaults();
        }
    }

    /** This device's id, by which it signs in without a username. */
    public static String getDeviceId() {
        return Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
