package jp.co.dradania.chordanaplay.lib;

import android.app.Application;
import android.content.Context;

/**
 * The application: loads the music engine before any singleton calls its native nInit, and hands
 * every manager the application context and the display density.
 */
public class MyApp extends Application {
    private static Context appContext;
    private static float density;

    @Override
    public void onCreate() {
        super.onCreate();
        System.loadLibrary("native-lib");
        appContext = getApplicationContext();
        density = getResources().getDisplayMetrics().density;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static float getDensity() {
        return density;
    }
}
