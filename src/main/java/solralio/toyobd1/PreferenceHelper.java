/*
 * Thin static wrappers over SharedPreferences: the getters return the stored value or the default,
 * and the put methods only stage a value on the given editor.
 */
package solralio.toyobd1;

import android.content.SharedPreferences;

/**
 * The other version's preference access: reads and stages values in the app's preferences file.
 */
public class PreferenceHelper {
    /**
     * def is unboxed, so a null default throws NullPointerException.
     */
    public static Boolean getBoolean(SharedPreferences prefs, String key, Boolean def) {
        return prefs.getBoolean(key, def);
    }

    public static int getInt(SharedPreferences prefs, String key, int def) {
        return prefs.getInt(key, def);
    }

    public static float getFloat(SharedPreferences prefs, String key, float def) {
        return prefs.getFloat(key, def);
    }

    /**
     * Returns def when the key is absent.
     */
    public static String getString(SharedPreferences prefs, String key, String def) {
        return prefs.getString(key, def);
    }

    /**
     * Nothing is saved until the caller commits or applies the editor.
     */
    public static void putBoolean(SharedPreferences prefs, SharedPreferences.Editor editor, String key, boolean value) {
        editor.putBoolean(key, value);
    }

    public static void putInt(SharedPreferences prefs, SharedPreferences.Editor editor, String key, int value) {
        editor.putInt(key, value);
    }

    public static void putFloat(SharedPreferences prefs, SharedPreferences.Editor editor, String key, float value) {
        editor.putFloat(key, value);
    }

    public static void putString(SharedPreferences prefs, SharedPreferences.Editor editor, String key, String value) {
        editor.putString(key, value);
    }
}
