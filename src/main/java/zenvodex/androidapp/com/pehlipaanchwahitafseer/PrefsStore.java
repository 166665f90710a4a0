/*
 * Holds one shared wrapper over the default SharedPreferences, created on the first getInstance
 * call and returned on every later one. MainActivity uses it for the rating flag and the launch
 * count. Every write goes through apply(), which updates memory at once and saves to disk in the
 * background.
 */
package zenvodex.androidapp.com.pehlipaanchwahitafseer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefsStore {

    /**
     * Built from the first context passed; later contexts are ignored.
     */
    private static PrefsStore instance = null;
    private SharedPreferences prefs = null;

    public PrefsStore(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static PrefsStore getInstance(Context context) {
        if (instance == null) {
            instance = new PrefsStore(context);
        }
        return instance;
    }

    public static int getNotificationId() {
        return 3083;
    }

    /**
     * Returns -1 when the key is absent.
     */
    public int getInt(String key, Context context) {
        return prefs.getInt(key, -1);
    }

    public void putInt(String key, int value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(key, value);
        edit.apply();
    }

    public void setRateEnabled(boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("pref_app_rate", value);
        edit.apply();
    }

    public boolean isRateEnabled() {
        // Defaults to true, so a fresh install uses MainActivity's lower threshold of 7.
        return prefs.getBoolean("pref_app_rate", true);
    }

    public int getLaunchCount() {
        return prefs.getInt("pref_launch_count", 0);
    }

    /**
     * Reads the current value, which is 0 when the key is missing, and stores one more; a first
     * launch therefore stores 1.
     */
    public void incrementLaunchCount() {
        int count = getLaunchCount();
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("pref_launch_count", count + 1);
        edit.apply();
    }

    /**
     * Removing the key makes getLaunchCount return its default of 0.
     */
    public void resetLaunchCount() {
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove("pref_launch_count");
        edit.apply();
    }
}
