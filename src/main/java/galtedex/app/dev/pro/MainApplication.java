/*
 * Opens the two private SharedPreferences files and builds the TunnelConfig over "prefs" when the
 * process starts. All three are then handed out statically, and each getter returns null if called
 * before onCreate has run.
 */
package galtedex.app.dev.pro;

import android.app.Application;
import android.content.SharedPreferences;

import unnamed.TunnelConfig;

public class MainApplication extends Application {

    private static SharedPreferences prefs, uiPrefs;
    private static TunnelConfig config;

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        uiPrefs = getSharedPreferences("ui_prefs", MODE_PRIVATE);
        // TunnelConfig reads prefs on every getter call, so later edits to "prefs" show through
        // without rebuilding it.
        config = new TunnelConfig(prefs);
    }

    public static SharedPreferences getPrefs() {
        return prefs;
    }

    public static SharedPreferences getUiPrefs() {
        return uiPrefs;
    }

    public static TunnelConfig getConfig() {
        return config;
    }
}
