/*
 * Edits the app's general switches and a fixed longitude/latitude pair, all kept in the
 * SharedPreferences file named after the app. onCreate loads every stored value into its checkbox
 * or text field, onStart then decides which fields are shown, and saveSettings, the base-class
 * hook, writes the widgets back under the same keys. Visibility follows two checkboxes: checkBox1
 * (GPS_HARD) appears only while checkBoxAutoBack (AUTO_ROLLOVER) is ticked, and the coordinate
 * fields appear only while both are ticked.
 */
package solralio.toyobd1.UI;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;

import solralio.toyobd1.R;
import solralio.toyobd1.PreferenceHelper;

public class AppConfiguration extends BaseConfigActivity {
    /**
     * Used as the AUTO_ROTATE default when that key is missing.
     */
    public static final Boolean DEFAULT_FALSE = false;

    /**
     * Defaults differ by key: FULLSCREEN and ASK_CONFIRMATION read as true when never written,
     * every other flag reads as false, and both coordinates read as 0. CARPUTER_MODE and
     * AUTO_ROTATE go through PreferenceHelper while the rest use the preferences object directly,
     * and saveSettings pairs them the same way, so each key is read and written through the same
     * path.
     */
    private void loadSettings() {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);

        Boolean heartbeat = prefs.getBoolean("Heartbeat", false);
        Boolean autoConnect = prefs.getBoolean("AUTO_CONNECTION_STARTUP", false);
        Boolean carputerMode = PreferenceHelper.getBoolean(prefs, "CARPUTER_MODE", false);
        Boolean trashedData = prefs.getBoolean("TRASH_DATA_DISCONNECT", false);
        Boolean fullscreen = prefs.getBoolean("FULLSCREEN", true);
        Boolean gpsHard = prefs.getBoolean("GPS_HARD", false);
        Boolean autoRollover = prefs.getBoolean("AUTO_ROLLOVER", false);
        Boolean askConfirmation = prefs.getBoolean("ASK_CONFIRMATION", true);
        Boolean autoRotate = PreferenceHelper.getBoolean(prefs, "AUTO_ROTATE", DEFAULT_FALSE);

        float longitude = prefs.getFloat("LONGITUDE", 0);
        float latitude = prefs.getFloat("LATITUDE", 0);

        EditText longit = (EditText) findViewById(R.id.editLongitude);
        EditText lat = (EditText) findViewById(R.id.editatitude);
        CheckBox checkBoxHeartbeat = (CheckBox) findViewById(R.id.checkHeartbeat);
        CheckBox checkBoxAutoconnect = (CheckBox) findViewById(R.id.checkAutoConnect);
        CheckBox checkCarputer = (CheckBox) findViewById(R.id.checkBoxCarputer);
        CheckBox checkTrashedData = (CheckBox) findViewById(R.id.checkBoxTrashedData);
        CheckBox checkFullScreen = (CheckBox) findViewById(R.id.checkBoxFullScreen);
        CheckBox checkConfirmQuit = (CheckBox) findViewById(R.id.checkConfirmQuit);
        CheckBox checkGPSHard = (CheckBox) findViewById(R.id.checkBox1);
        CheckBox checkAutoRotate = (CheckBox) findViewById(R.id.checkAutoro);

        checkGPSHard.setChecked(gpsHard);
        CheckBox CBautoRollover = (CheckBox) findViewById(R.id.checkBoxAutoBack);
        CBautoRollover.setChecked(autoRollover);

        checkConfirmQuit.setChecked(askConfirmation);

        // String.valueOf of a float always prints a decimal part, so a stored 0 shows as "0.0".
        longit.setText(String.valueOf(longitude));
        lat.setText(String.valueOf(latitude));

        checkBoxHeartbeat.setChecked(heartbeat);
        checkBoxAutoconnect.setChecked(autoConnect);
        checkCarputer.setChecked(carputerMode);
        checkTrashedData.setChecked(trashedData);
        checkFullScreen.setChecked(fullscreen);
        checkAutoRotate.setChecked(autoRotate);

    }

    /**
     * Called only from onCreate, and it does nothing beyond loadSettings.
     */
    private void reloadSettings() {
        loadSettings();
    }

    @Override
    protected void saveSettings() {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        Editor edit = prefs.edit();

        CheckBox checkHeartbeat = (CheckBox) findViewById(R.id.checkHeartbeat);
        CheckBox checkAutoconnect = (CheckBox) findViewById(R.id.checkAutoConnect);
        CheckBox checkCarputer = (CheckBox)  findViewById(R.id.checkBoxCarputer);
        CheckBox checkTrashedData = (CheckBox) findViewById(R.id.checkBoxTrashedData);
        CheckBox checkFullScreen = (CheckBox) findViewById(R.id.checkBoxFullScreen);
        CheckBox checkConfirmQuit = (CheckBox) findViewById(R.id.checkConfirmQuit);
        CheckBox checkAutoRollover = (CheckBox) findViewById(R.id.checkBoxAutoBack);
        CheckBox checkHardCode = (CheckBox) findViewById(R.id.checkBox1);
        CheckBox checkAutoRotate = (CheckBox) findViewById(R.id.checkAutoro);

        EditText editLongitude = (EditText) findViewById(R.id.editLongitude);
        // Float.valueOf throws NumberFormatException on an empty or non-numeric field before any
        // key is put. This parse runs even while the coordinate fields are hidden, because
        // saveSettings reads them whatever their visibility.
        Float longitude = Float.valueOf(editLongitude.getText().toString());

        // Out-of-range values are clamped, not rejected: a longitude of 200 is saved as 180, and a
        // latitude of -95 is saved as -90.
        if (longitude < -180) {
            longitude = -180f;
        } else if (longitude > 180) {
            longitude = 180f;
        }

        EditText editLatitude = (EditText) findViewById(R.id.editatitude);

        Float latitude = Float.valueOf(editLatitude.getText().toString());

        if (latitude < -90) {
            latitude = -90f;
        } else if (latitude > 90) {
            latitude = 90f;
        }


        // Every flag is written from its checkbox whether or not that checkbox is shown, so a
        // hidden GPS_HARD box keeps and saves its last state.
        edit.putBoolean("ASK_CONFIRMATION", checkConfirmQuit.isChecked());

        edit.putBoolean("Heartbeat", checkHeartbeat.isChecked());
        edit.putBoolean("AUTO_CONNECTION_STARTUP", checkAutoconnect.isChecked());
        PreferenceHelper.putBoolean(prefs, edit, "CARPUTER_MODE", checkCarputer.isChecked());
        PreferenceHelper.putBoolean(prefs, edit, "AUTO_ROTATE", checkAutoRotate.isChecked());
        edit.putBoolean("FULLSCREEN", checkFullScreen.isChecked());

        edit.putFloat("LONGITUDE", longitude);
        edit.putFloat("LATITUDE", latitude);

        edit.putBoolean("GPS_HARD", checkHardCode.isChecked());
        edit.putBoolean("AUTO_ROLLOVER", checkAutoRollover.isChecked());
        edit.putBoolean("TRASH_DATA_DISCONNECT", checkTrashedData.isChecked());

        // commit writes synchronously before returning.
        edit.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        activity = this;
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.app_setting);
        setResult(RESULT_CANCELED);

        // onCreate runs before onStart, so the checkboxes already hold their stored states when
        // onStart reads them to set visibility.
        reloadSettings();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStart runs each time the activity becomes visible. Setting the listener again replaces
        // the previous one on each box instead of adding a second one.
        final CheckBox CBautoRollover = (CheckBox) findViewById(R.id.checkBoxAutoBack);

        final CheckBox CBhardcode = (CheckBox) findViewById(R.id.checkBox1);
        EditText etLatitude = (EditText) findViewById(R.id.editatitude);
        EditText etLongitude = (EditText) findViewById(R.id.editLongitude);
        TextView tvLongitud = (TextView) findViewById(R.id.textView11);
        TextView tvLatitud = (TextView) findViewById(R.id.textView10);

        // initial condition of the checkbox autorollover
        if (CBautoRollover.isChecked()) {
            // show hard code check
            CBhardcode.setVisibility(View.VISIBLE);
            if (CBhardcode.isChecked()) {
                etLatitude.setVisibility(View.VISIBLE);
                etLongitude.setVisibility(View.VISIBLE);
                tvLongitud.setVisibility(View.VISIBLE);
                tvLatitud.setVisibility(View.VISIBLE);
            } else {
                etLatitude.setVisibility(View.GONE);
                etLongitude.setVisibility(View.GONE);
                tvLongitud.setVisibility(View.GONE);
                tvLatitud.setVisibility(View.GONE);
            }
        } else {
            // hide hard code check and coordinates
            CBhardcode.setVisibility(View.GONE);
            etLatitude.setVisibility(View.GONE);
            etLongitude.setVisibility(View.GONE);
            tvLongitud.setVisibility(View.GONE);
            tvLatitud.setVisibility(View.GONE);
        }

        // One listener serves both boxes and recomputes from both states rather than using
        // isChecked, so the result is the same whichever box changed. For example, unticking
        // auto-rollover while the hard-code box stays ticked hides the hard-code box, and because
        // the AND is then false, it hides the four coordinate views too.
        OnCheckedChangeListener changeListener = new OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // AUTOROLLOVER

                EditText etLatitude = (EditText) findViewById(R.id.editatitude);
                // The coordinate views are looked up again on every change rather than taken from
                // the locals of onStart.
                EditText etLongitude = (EditText) findViewById(R.id.editLongitude);
                TextView tvLongitud = (TextView) findViewById(R.id.textView11);
                TextView tvLatitud = (TextView) findViewById(R.id.textView10);

                if (CBautoRollover.isChecked()) {
                    CBhardcode.setVisibility(View.VISIBLE);

                } else {
                    CBhardcode.setVisibility(View.GONE);
                }

                if ((CBhardcode.isChecked()) && (CBautoRollover.isChecked())) {
                    etLatitude.setVisibility(View.VISIBLE);
                    etLongitude.setVisibility(View.VISIBLE);
                    tvLongitud.setVisibility(View.VISIBLE);
                    tvLatitud.setVisibility(View.VISIBLE);
                } else {
                    etLatitude.setVisibility(View.GONE);
                    etLongitude.setVisibility(View.GONE);
                    tvLongitud.setVisibility(View.GONE);
                    tvLatitud.setVisibility(View.GONE);

                }

            }
        };

        // The listeners are attached only now, so the setChecked calls made by loadSettings in
        // onCreate did not trigger them; the block above sets the first visibility instead.
        CBhardcode.setOnCheckedChangeListener(changeListener);
        CBautoRollover.setOnCheckedChangeListener(changeListener);

    }
}
