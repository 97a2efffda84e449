/*
 * Stand-in for the Tray library's preferences class (net.grandcentrix.tray), which no registry
 * that this project reaches serves. Only the members the app calls, kept in the context's
 * SharedPreferences named after the module and opened for use from several processes.
 */
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

public class b {

    private final SharedPreferences preferences;

    public b(Context context, String module, int version) {
        preferences = context.getSharedPreferences(module, Context.MODE_MULTI_PROCESS);
    }

    public boolean getBoolean(String key) throws net.grandcentrix.tray.a.b {
        if (!preferences.contains(key)) {
            throw new net.grandcentrix.tray.a.b("no value stored for " + key);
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

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public void setBoolean(String key, boolean value) {
        putBoolean(key, value);
    }
}
