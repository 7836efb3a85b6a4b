/*
 * Holds the curve preference keys and default curve identifiers for each fan-controller sensor
 * input. It also reads and writes the five input-channel numbers in the app-name preferences file.
 * load and save use the same CHANNEL_* keys, so a save followed by a load restores the same
 * values.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;

import solralio.toyobd1.R;

/**
 * The fan controller's input channels: the curve chosen for each sensor input (a curve
 * identifier, by default the input's own name) and the channel each reading is taken from.
 */
public class AppKeys {
    public static final String TS_KEY = "CURVE_TS", TS_DEFAULT = "TDV_TS", VF2_KEY = "CURVE_VF2", VF2_DEFAULT = "TDV_VF2",
            TC_KEY = "CURVE_TC", TC_DEFAULT = "TDV_TC", TS2_KEY = "CURVE_TS2", TS2_DEFAULT = "TDV_TS2",
            VF22_KEY = "CURVE_VF22", VF22_DEFAULT = "TDV_VF22", TC2_KEY = "CURVE_TC2", TC2_DEFAULT = "TDV_TC2",
            TT_KEY = "CURVE_TT", TT_DEFAULT = "TDV_TT", AB_KEY = "CURVE_AB", AB_DEFAULT = "TDV_AB";
    /**
     * Each channel is 0 until load runs, and load also yields 0 for a key never saved.
     */
    public int rpmChannel, spdChannel, injChannel, ectChannel, oilChannel;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getString(R.string.app_name), 0);
    }

    public void load(Context context) {
        SharedPreferences p = prefs(context);
        rpmChannel = p.getInt("CHANNEL_RPM", 0);
        spdChannel = p.getInt("CHANNEL_SPD", 0);
        injChannel = p.getInt("CHANNEL_INJ", 0);
        ectChannel = p.getInt("CHANNEL_ECT", 0);
        oilChannel = p.getInt("CHANNEL_OIL", 0);
    }

    public void save(Context context) {
        // All five values go through one editor and one synchronous commit, so they are stored
        // together.
        prefs(context).edit().putInt("CHANNEL_RPM", rpmChannel).putInt("CHANNEL_SPD", spdChannel)
                .putInt("CHANNEL_INJ", injChannel).putInt("CHANNEL_ECT", ectChannel).putInt("CHANNEL_OIL", oilChannel).commit();
    }
}
