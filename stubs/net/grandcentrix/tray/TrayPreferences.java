/*
 * Stand-in for the Tray library's preferences class (net.grandcentrix.tray), which no registry
 * that this project reaches serves. Only the members the app calls, kept in the context's
 * SharedPreferences named after the module and opened for use from several processes.
 */
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

import net.grandcentrix.tray.core.ItemNotFoundException;

public class TrayPreferences {

    private final SharedPreferences preferences;

    public TrayPreferences(Context context, String module, int version) {
        // version is ignored here, unlike Tray, which uses it to run its onCreate and onUpgrade
        // callbacks. Values go to SharedPreferences, not to Tray's content provider.
        preferences = context.getSharedPreferences(module, Context.MODE_MULTI_PROCESS);
    }

    public boolean getBoolean(String key) throws ItemNotFoundException {
        if (!preferences.contains(key)) {
            throw new ItemNotFoundException("no value stored for " + key);
        }
        return preferences.getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public boolean put(String key, boolean value) {
        return preferences.edit().putBoolean(key, value).commit();
    }

    public boolean put(String key, int value) {
        return preferences.edit().putInt(key, value).commit();
    }

    public boolean put(String key, String value) {
        return preferences.edit().putString(key, value).commit();
    }
}
