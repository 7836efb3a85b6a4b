/*
 * Shows and stores a single temperature alarm threshold kept under the ECT_AUDIO_ALARM preference.
 * onCreate fills the field through loadAudioAlarm, and saveSettings, the base-class hook, reads it
 * back. Both read the same "fahrenheit" flag, so the number is converted the same way in each
 * direction.
 */
package solralio.toyobd1.UI;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.Window;
import android.widget.EditText;

import solralio.toyobd1.R;
import solralio.toyobd1.PreferenceHelper;

public class AlarmConfig extends BaseConfigActivity {

    private void loadAudioAlarm() {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        EditText editTextAudioAlarm = (EditText) findViewById(R.id.editTextAudioAlarm);

        Boolean fahrenheit = PreferenceHelper.getBoolean(prefs, "fahrenheit", false);
        // The default of 100 applies when the key has never been written, and it is converted like
        // any stored value.
        int audioAlarm = PreferenceHelper.getInt(prefs, "ECT_AUDIO_ALARM", 100);
        if (fahrenheit)
            audioAlarm = (int) (celsius_to_fahr(audioAlarm));
        editTextAudioAlarm.setText(String.valueOf(audioAlarm));
    }

    @Override
    protected void saveSettings() {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        Boolean fahrenheit = PreferenceHelper.getBoolean(prefs, "fahrenheit", false);
        Editor edit = prefs.edit();
        EditText editTextAudioAlarm = (EditText) findViewById(R.id.editTextAudioAlarm);
        // Integer.valueOf throws NumberFormatException for an empty or non-integer field, and this
        // happens before anything is put or committed.
        int audioAlarm = Integer.valueOf(editTextAudioAlarm.getText().toString());
        // the alarm is capped at 120 degrees Celsius and always stored in Celsius
        if (fahrenheit) {
            // The cap is compared in display units, so the 120 limit is first passed through
            // celsius_to_fahr; the int casts truncate toward zero.
            if (audioAlarm > celsius_to_fahr(120.0F))
                audioAlarm = (int) (celsius_to_fahr(120.0F));
            PreferenceHelper.putInt(prefs, edit, "ECT_AUDIO_ALARM", (int) (fahr_to_celcius(audioAlarm)));
        } else {
            if (audioAlarm > 120)
                audioAlarm = 120;
            PreferenceHelper.putInt(prefs, edit, "ECT_AUDIO_ALARM", audioAlarm);
        }
        edit.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        activity = this;
        // Window features must be requested before setContentView adds content. RESULT_CANCELED is
        // what a caller sees until something sets another result.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.alarms);
        setResult(RESULT_CANCELED);
        loadAudioAlarm();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
