package solralio.toyobd1;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * The other version's name for the device configuration (the FanControlConfig bundle, whose
 * fields it mirrors under its own names) and for the device password stored under "MACpassword".
 */
public class DeviceSettingsStore extends FanControlConfig {
    public int configFlags, outputFlags, channelConfig, fanOnTemp, fanOffTemp, warmedTemp, alarmTemp,
            lowSpeed, highSpeed, frameCount, requestCode;
    private boolean loaded;

    public DeviceSettingsStore() {
        super();
    }

    public DeviceSettingsStore(Bundle bundle) {
        super(bundle == null ? new Bundle() : bundle);
        loaded = bundle != null && bundle.containsKey("type");
        if (system_password == null) system_password = new int[SYSTEM_PASSWORD_LENGTH];
        configFlags = eeprom_boolean_states_word;
        outputFlags = ram_boolean_state_word;
        fanOnTemp = high_temp_treshold;
        fanOffTemp = low_temp_treshold;
        warmedTemp = operating_temp;
        lowSpeed = low_speed_treshold;
        highSpeed = high_speed_treshold;
        frameCount = pre_emptive_fan_on_duration;
        if (bundle != null) {
            alarmTemp = bundle.getInt("alarm_temp");
            channelConfig = bundle.getInt("channel_config");
            requestCode = bundle.getInt("request_code");
        }
    }

    @Override
    public Bundle toBundle() {
        eeprom_boolean_states_word = configFlags;
        ram_boolean_state_word = outputFlags;
        high_temp_treshold = fanOnTemp;
        low_temp_treshold = fanOffTemp;
        operating_temp = warmedTemp;
        low_speed_treshold = lowSpeed;
        high_speed_treshold = highSpeed;
        pre_emptive_fan_on_duration = frameCount;
        Bundle bundle = super.toBundle();
        bundle.putInt("alarm_temp", alarmTemp);
        bundle.putInt("channel_config", channelConfig);
        bundle.putInt("request_code", requestCode);
        return bundle;
    }

    public boolean isLoaded() {
        return loaded;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getString(R.string.app_name), 0);
    }

    private static String key(Context context) {
        return prefs(context).getString("device_MAC", "") + "password";
    }

    /** The stored password of the current device ("admin" until changed). */
    public byte[] getPassword(Context context) {
        return passwordToBytes(context, prefs(context).getString(key(context), "admin"));
    }

    public void setPassword(Context context, byte[] password) {
        prefs(context).edit().putString(key(context), new String(password)).commit();
    }

    public static byte[] passwordToBytes(Context context, String password) {
        return password.getBytes();
    }
}
