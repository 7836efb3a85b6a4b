/*
 * Wraps FanControlConfig with editable copies of its fields and a per-device password kept in the
 * preferences. The bundle constructor copies the parent's fields into the copies, and toBundle
 * writes them back before serialising, so screens edit only the copies. A static password array
 * carries the last loaded configuration's password into stores built without one.
 */
package solralio.toyobd1;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * The other version's name for the device configuration (the FanControlConfig bundle, whose
 * fields it mirrors under its own names) and for the device password stored under "MACpassword".
 * A new store carries the password of the last configuration received.
 */
public class DeviceSettingsStore extends FanControlConfig {
    public int configFlags, outputFlags, channelConfig, fanOnTemp, fanOffTemp, warmedTemp, alarmTemp,
            lowSpeed, highSpeed, frameCount, requestCode;
    private boolean loaded;
    /**
     * Shared by every store; replaced only when a bundle holding "type" is loaded.
     */
    private static int[] lastPassword = new int[SYSTEM_PASSWORD_LENGTH];

    public DeviceSettingsStore() {
        super();
        // Cloned so that editing this store's password leaves the shared copy unchanged.
        system_password = lastPassword.clone();
    }

    public DeviceSettingsStore(Bundle bundle) {
        // A null bundle is parsed as an empty one, which leaves isLoaded false and requestCode 0.
        super(bundle == null ? new Bundle() : bundle);
        loaded = bundle != null && bundle.containsKey("type");
        if (system_password == null) system_password = new int[SYSTEM_PASSWORD_LENGTH];
        if (loaded) lastPassword = system_password.clone();
        configFlags = eeprom_boolean_states_word;
        outputFlags = ram_boolean_state_word;
        fanOnTemp = high_temp_treshold;
        fanOffTemp = low_temp_treshold;
        warmedTemp = operating_temp;
        lowSpeed = low_speed_treshold;
        highSpeed = high_speed_treshold;
        frameCount = pre_emptive_fan_on_duration;
        alarmTemp = alarm_temp;
        channelConfig = channel_config;
        if (bundle != null) requestCode = bundle.getInt("request_code");
    }

    @Override
    public Bundle toBundle() {
        // The copies are written back before super.toBundle, so any edits to them reach the
        // bundle.
        eeprom_boolean_states_word = configFlags;
        ram_boolean_state_word = outputFlags;
        high_temp_treshold = fanOnTemp;
        low_temp_treshold = fanOffTemp;
        operating_temp = warmedTemp;
        low_speed_treshold = lowSpeed;
        high_speed_treshold = highSpeed;
        pre_emptive_fan_on_duration = frameCount;
        alarm_temp = alarmTemp;
        channel_config = channelConfig;
        Bundle bundle = super.toBundle();
        bundle.putInt("request_code", requestCode);
        return bundle;
    }

    public boolean isLoaded() {
        return loaded;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getString(R.string.app_name), 0);
    }

    /**
     * Prefixing the stored device_MAC gives each device its own password entry.
     */
    private static String key(Context context) {
        return prefs(context).getString("device_MAC", "") + "password";
    }

    /** The stored password of the current device ("admin" until changed). */
    public byte[] getPassword(Context context) {
        return passwordToBytes(context, prefs(context).getString(key(context), "admin"));
    }

    public void setPassword(Context context, byte[] password) {
        // new String and getBytes both use the platform default charset, so getPassword returns
        // the bytes given here.
        prefs(context).edit().putString(key(context), new String(password)).commit();
    }

    public static byte[] passwordToBytes(Context context, String password) {
        return password.getBytes();
    }
}
