/*
 * Loads, saves and clears five gear detection values under GEAR_ keys of the preferences file
 * named after the app. The values sit in static fields, so every instance reads and writes the
 * same set.
 */
package solralio.toyobd1;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Gear detection settings, kept in the app's preferences file.
 */
public class GearSettings {
    public static boolean mtEnabled, reverseEnabled;
    public static int repetition, maxGear;
    public static float allowance;
    private final SharedPreferences prefs;

    public GearSettings(Context context) {
        prefs = context.getSharedPreferences(context.getString(R.string.app_name), 0);
    }

    public void load() {
        mtEnabled = prefs.getBoolean("GEAR_MT", true);
        reverseEnabled = prefs.getBoolean("GEAR_REVERSE", false);
        repetition = prefs.getInt("GEAR_REPETITION", 3);
        allowance = prefs.getFloat("GEAR_ALLOWANCE", 0.1f);
        maxGear = prefs.getInt("GEAR_MAX", 5);
    }

    public void save() {
        // commit writes synchronously.
        prefs.edit().putBoolean("GEAR_MT", mtEnabled).putBoolean("GEAR_REVERSE", reverseEnabled)
                .putInt("GEAR_REPETITION", repetition).putFloat("GEAR_ALLOWANCE", allowance)
                .putInt("GEAR_MAX", maxGear).commit();
    }

    /**
     * Removes the keys but leaves the static fields as they are; the defaults come back only on
     * the next load.
     */
    public void resetDefaults() {
        prefs.edit().remove("GEAR_MT").remove("GEAR_REVERSE").remove("GEAR_REPETITION").remove("GEAR_ALLOWANCE")
                .remove("GEAR_MAX").commit();
    }
}
