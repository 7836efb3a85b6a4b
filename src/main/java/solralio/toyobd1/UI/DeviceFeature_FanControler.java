/*
 * Android screen that edits a fan controller's settings and sends each change out as a broadcast
 * Intent, with a DeviceSettingsStore bundle as its extras. onCreate builds the channel spinners,
 * wires the click listeners and hides every control except the panic button. populateScreen, an
 * override of the parent's hook, then fills and shows the controls from the shared settings object
 * and the app's SharedPreferences. Each toggle listener flips one bit of settings.configFlags or
 * settings.outputFlags and sends only that word. The apply listener runs validateSettings, saves
 * the channel choice and sends the full configuration, converting temperatures with toRawTemp over
 * TemperatureTable in OBD mode or with the selected AB or TT sensor curve otherwise.
 */
package solralio.toyobd1.UI;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.List;

import settings.AppKeys;

import obd.RequestFrame;

import obd.TemperatureTable;

import solralio.toyobd1.CurveInfo;
import solralio.toyobd1.DatabaseHelper;
import solralio.toyobd1.DeviceSettingsStore;
import solralio.toyobd1.R;
import solralio.toyobd1.SensorCurve;
import solralio.toyobd1.ConfigMasks;
import solralio.toyobd1.PreferenceHelper;

/**
 * Relies on members this class does not declare (settings, context, hideProgress, the speed
 * constants and the celsius_to_fahr and fahr_to_celcius helpers), taking them from
 * ConfigScreenActivity or above.
 */
public class DeviceFeature_FanControler extends ConfigScreenActivity
{
	/**
	 * Copy of the engine flags preset that populateScreen reads; the apply listener and the OBD
	 * display path read the preference again rather than using this field.
	 */
	int engineFlags;
	/**
	 * Unit preferences read once in onCreate: useMph drives milesToKm and the speed display, and
	 * useFahrenheit drives toRawTemp and toDisplayTemp. A preference changed later is not seen by
	 * this instance until onCreate runs again.
	 */
	Boolean useMph, useFahrenheit;

	/**
	 * Sensor curves for each external channel, looked up from the database by populateScreen and
	 * again by saveChannelSelection; null means no curve matched the stored key. Only abData and
	 * ttData feed temperature conversion, while the rest decide which channel choices count as
	 * available.
	 */
	CurveInfo tsData, vf2Data, abData, vf1Data, ttData, ts2Data, vf22Data, tc2Data, tcData ;
	/**
	 * Curve keys passed to CurveInfo.find; populateScreen fills all of them except vf1Key from
	 * SharedPreferences, using AppKeys defaults.
	 */
	String tsKey, vf2Key, ttKey, abKey, vf1Key, ts2Key, vf22Key, tc2Key, tcKey ;

    /**
     * Apply button handler. It does nothing unless validateSettings passes; then it writes the
     * checkbox choices into the shared settings flags and broadcasts a FanControlSetCfg Intent
     * built from a fresh DeviceSettingsStore. Before the settings are loaded, only the severe
     * fault bit and the saved channel choice go out; once they are loaded, thresholds, speeds and
     * request code 473 are added.
     */
    public OnClickListener applyListener = new OnClickListener() {
        public void onClick(View arg0) {
            // The parses further down depend on this check. When settings are loaded,
            // validateSettings has already parsed every field this handler reads, so
            // Integer.parseInt below does not throw for bad text.
            if (validateSettings()==true) {
                // The preference file is the one named after the app, the same file onCreate and
                // populateScreen read.
                SharedPreferences appPrefs = getSharedPreferences(getString(R.string.app_name),
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = appPrefs.edit();

                final Intent intent = new Intent("FanControlSetCfg");

                final CheckBox severeFaultCtrl = (CheckBox) findViewById(R.id.checkBoxSevereFault);

                // Fields of outPkt that are not assigned below keep whatever the
                // DeviceSettingsStore constructor gives them when the bundle is built.
                final DeviceSettingsStore outPkt = new DeviceSettingsStore();

                // settings is shared with populateScreen and the toggle listeners, so the bit
                // changes below stay in it even though only outPkt is broadcast.
                DeviceSettingsStore deviceSettings = settings;
                if (deviceSettings != null) {
                    // Bit 0x400 follows the severe fault checkbox. It is sent whether or not the
                    // settings are loaded, and populateScreen ticks the box from the same bit.
                    if (severeFaultCtrl.isChecked()) {
                        deviceSettings.configFlags |= 0x400;
                    } else {
                        deviceSettings.configFlags &= ~0x400;
                    }
                    // configFlags is copied into outPkt after every bit change, so the packet
                    // holds the latest word even on the not-loaded path, which ends here.
                    outPkt.configFlags = deviceSettings.configFlags;

                    if (deviceSettings.isLoaded()) {

                        // saveChannelSelection reloads abData and ttData from the database, so the
                        // curve chosen further down reflects the database as it is at this click.
                        saveChannelSelection();
                        // channelConfig is taken from the settings object, not from the spinner
                        // positions that saveChannelSelection has just stored in AppKeys.
                        outPkt.channelConfig = deviceSettings.channelConfig;

                        ToggleButton obdCtrl = (ToggleButton) findViewById(R.id.toggleOBD);

                        CheckBox acModeOverrideCtrl = (CheckBox) findViewById(R.id.checkBoxTTcoolant);

                        EditText fanOnCtrl = (EditText) findViewById(R.id.editTextFanON);
                        EditText fanOffCtrl = (EditText) findViewById(R.id.editTextFanOFF);
                        EditText warmTresholdCtrl = (EditText) findViewById(R.id.editTextWarmed);
                        EditText alarmDisplay = (EditText) findViewById(R.id.editTextAudioAlarm);
                        // Read fresh from preferences here, unlike useFahrenheit, which was cached
                        // in onCreate; it decides how the audio alarm is capped and stored below.
                        Boolean tempInFahrenheit = PreferenceHelper.getBoolean(appPrefs, "fahrenheit", false);

                        // The fields hold numbers in the typed display unit; each mode below
                        // converts them to device values in its own way.
                        int fanOn = Integer.parseInt(fanOnCtrl.getText().toString());
                        int fanOff = Integer.parseInt(fanOffCtrl.getText().toString());
                        int warmThreshold = Integer.parseInt(warmTresholdCtrl.getText().toString());
                        // Integer.valueOf unboxes to the same int that parseInt would give for
                        // this text.
                        int alarmTemp = Integer.valueOf(alarmDisplay.getText().toString());

                        // populateScreen reads bit 0x200 back to tick this checkbox, and in sensor
                        // mode the same choice selects the TT curve over AB further down.
                        if (acModeOverrideCtrl.isChecked()) {
                            deviceSettings.configFlags |= 0x200; //use TT for ac mode override
                        } else {
                            deviceSettings.configFlags &= ~0x200; //use AB for ac mode override
                        }
                        outPkt.configFlags = deviceSettings.configFlags;

                        CheckBox preemptiveCtrl = (CheckBox) findViewById(R.id.checkBoxPreemptive);
                        // populateScreen shows the preemptive checkbox only in OBD mode, but this
                        // bit is still taken from its checked state in both modes.
                        if (preemptiveCtrl.isChecked()) {
                            deviceSettings.configFlags |= 0x10; //enable preemptive
                        } else {
                            deviceSettings.configFlags &= ~0x10; //disable preemptive
                        }
                        outPkt.configFlags = deviceSettings.configFlags;

                        // outputFlags is passed through unchanged, so applying the configuration
                        // keeps the fan and warning output bits as the toggles last set them.
                        outPkt.outputFlags = deviceSettings.outputFlags;

                        // OBD mode: temperatures become TemperatureTable indices through
                        // toRawTemp, and the table orientation comes from the Fahrenheit mask in
                        // the engine flags preset stored under EngineSpecConfig's key.
                        if (obdCtrl.isChecked()) {
                            int flags = PreferenceHelper.getInt(
                                    appPrefs,
                                    EngineSpecConfig.flagsPresetKey,
                                    EngineSpecConfig.defaultFlags);

                            // The test needs every bit of k_MaskUseF set, so a mask made of
                            // several bits counts only when all of them are present.
                            Boolean useF = (flags & ConfigMasks.k_MaskUseF) == ConfigMasks.k_MaskUseF;

                            // toRawTemp first converts from Fahrenheit when that display
                            // preference is set, then searches the table; a value that falls
                            // outside every table interval comes back as 255.
                            outPkt.fanOnTemp = toRawTemp(fanOn, useF); //fan ON
                            outPkt.fanOffTemp = toRawTemp(fanOff, useF); //fan OFF
                            outPkt.warmedTemp = toRawTemp(warmThreshold, useF); // warmed
                            // Bit 8 is set exactly when useF is true, so it matches the table
                            // orientation that toRawTemp used for the values just packed.
                            if (useF) {
                                deviceSettings.configFlags |= 8;
                            } else {
                                deviceSettings.configFlags &= ~8;
                            }
                            outPkt.configFlags = deviceSettings.configFlags;

                            // Either way the audio alarm preference is stored in Celsius and
                            // capped at 120 Celsius. With Fahrenheit display the cap is
                            // celsius_to_fahr(120), and the capped value is converted back to
                            // Celsius before it is stored.
                            if (tempInFahrenheit)
                            {
                                if(alarmTemp > celsius_to_fahr(120))
                                    alarmTemp = (int)celsius_to_fahr(120);

                                PreferenceHelper.putInt(
                                        appPrefs,
                                        prefsEditor,
                                        "ECT_AUDIO_ALARM",
                                        (int)fahr_to_celcius(alarmTemp));
                            }
                            else
                            {
                                if(alarmTemp > 120)
                                    alarmTemp = 120;

                                PreferenceHelper.putInt(
                                        appPrefs,
                                        prefsEditor,
                                        "ECT_AUDIO_ALARM",
                                        alarmTemp);
                            }
                            // commit is the synchronous write of SharedPreferences.Editor; it
                            // returns only after whatever was put into prefsEditor has been saved.
                            prefsEditor.commit();

                            // The packet gets the capped alarm in the typed unit. toRawTemp
                            // applies the Fahrenheit conversion itself, so converting it here
                            // first would convert it twice.
                            outPkt.alarmTemp = toRawTemp(alarmTemp, useF); //audio alarm threshold

                            // fan low speed, parse text to int
                            EditText fanLowSpeed = (EditText) findViewById(R.id.editTextLowSpeed);
                            int fanLow = Integer.parseInt(fanLowSpeed.getText().toString());
                            // Speeds are sent to the device in km/h. With mph input, 60 becomes
                            // 96.56, rounded to 97, and populateScreen shows 97 km/h back as 60.27,
                            // rounded to 60.
                            outPkt.lowSpeed = milesToKm(fanLow);

                            // fan high speed
                            EditText fanHighSpeed = (EditText) findViewById(R.id.editTextHighSpeed);
                            int fanHigh = Integer.parseInt(fanHighSpeed.getText().toString());
                            outPkt.highSpeed = milesToKm(fanHigh);	//fan Hi spd

                            EditText nbFrames = (EditText) findViewById(R.id.editTextFrameCnt);
                            int nbFramesInt = Integer.parseInt(nbFrames.getText().toString());
                            // The frame count goes out as typed, with no unit conversion.
                            outPkt.frameCount = nbFramesInt;	//frame count
                        } else {
                            // Sensor mode: the checkbox picks the TT curve, otherwise AB. If the
                            // chosen curve is missing, curveInfo stays null even when the other
                            // curve exists, and the typed numbers are then sent as raw values.
                            CurveInfo curveInfo = null;

                            if (acModeOverrideCtrl.isChecked()) {

                                CurveInfo ttCurve = ttData;
                                if (ttCurve != null) {
                                    curveInfo = ttCurve;
                                }
                            } else {
                                CurveInfo abCurve = abData;
                                if (abCurve != null) {
                                    curveInfo = abCurve;
                                }
                            }

                            if (curveInfo != null) {

                                // The curve actually used is the entry of curves at the
                                // CurveInfo's selected index.
                                SensorCurve sensorCurve = curveInfo.curves.get(curveInfo.selection.index);

                                // In this mode bit 8 follows the sensor curve's own unit instead
                                // of the engine preset.
                                if (sensorCurve.usesFahrenheit()) {
                                    deviceSettings.configFlags |= 8;
                                } else {
                                    deviceSettings.configFlags &= ~8;
                                }

                                outPkt.configFlags = deviceSettings.configFlags;
                                // toRaw receives the typed value directly; this path applies no
                                // Fahrenheit preference conversion.
                                outPkt.fanOnTemp = sensorCurve.toRaw(fanOn);
                                outPkt.fanOffTemp = sensorCurve.toRaw(fanOff);
                                outPkt.warmedTemp = sensorCurve.toRaw(warmThreshold);
                                outPkt.alarmTemp = sensorCurve.toRaw(alarmTemp);

                                // Unlike the OBD branch, the alarm is stored as typed, with no 120
                                // cap and no unit conversion, and populateScreen shows it back
                                // unconverted in this mode.
                                PreferenceHelper.putInt(
                                        appPrefs,
                                        prefsEditor,
                                        "ECT_AUDIO_ALARM",
                                        alarmTemp);

                                prefsEditor.commit();

                            } else {
                                // With no curve, the numbers pass through unchanged, bit 8 keeps
                                // its previous value, and the alarm preference is not written.
                                outPkt.fanOnTemp = fanOn;
                                outPkt.fanOffTemp = fanOff;
                                outPkt.warmedTemp = warmThreshold;
                                outPkt.alarmTemp = alarmTemp;
                            }
                        }

                        // Request code 473 is set only on the loaded path; the not-loaded
                        // broadcast carries whatever value the store starts with.
                        outPkt.requestCode = 473;
                    } else {
                        saveChannelSelection();
                    }
                    // The Intent carries only the bundle built from outPkt; the settings object
                    // itself is not attached.
                    intent.putExtras(outPkt.toBundle());
                    sendBroadcast(intent);
                }
            }
        }
    };
    //fan control function
    boolean fanOn = false;
    /**
     * Fan toggle handler. It flips output bit 1 from fanOn, the state populateScreen last read,
     * not from the button's own checked state. The button is set back to that state, so it changes
     * only when populateScreen runs again, and until then repeated clicks request the same change.
     * Only outputFlags is set in the packet.
     */
    public OnClickListener fanListener = new OnClickListener() {
        public void onClick(View arg0) {
            final Intent intent = new Intent("FanControlSetFan");
            final DeviceSettingsStore outPkt = new DeviceSettingsStore();

            DeviceSettingsStore deviceSettings = settings;
            if (deviceSettings != null) {
                ToggleButton fanbt = (ToggleButton) findViewById(R.id.toggleFan);
                fanbt.setChecked(fanOn);

                if (fanOn == false) {
                    deviceSettings.outputFlags |= 1; // 1 = fan on
                } else {
                    deviceSettings.outputFlags &= ~1; // 0 = fan off
                }
                // The new outputFlags word also stays in settings, so a later apply sends it
                // again.
                outPkt.outputFlags = deviceSettings.outputFlags;

                intent.putExtras(outPkt.toBundle());
                sendBroadcast(intent);
            }
        }
    };
    //WRN handler
    boolean wrnOn = false;
    /**
     * Warning output handler with the same pattern as the fan toggle, working on bit 0x20 of
     * outputFlags. Its two setChecked branches together set the button to wrnOn, and only
     * populateScreen updates wrnOn.
     */
    public OnClickListener wrnListener = new OnClickListener() {
        public void onClick(View arg0) {
            final Intent intent = new Intent("FanControlSetWRN");
            final DeviceSettingsStore outPkt = new DeviceSettingsStore();

            DeviceSettingsStore deviceSettings = settings;

            if(deviceSettings != null)
            {
                ToggleButton bt = (ToggleButton)findViewById(R.id.toggleWrn);

                if(wrnOn == false)
                {
                    bt.setChecked(false);
                    deviceSettings.outputFlags |= 0x20;	//on
                }
                else
                {
                    bt.setChecked(true);
                    deviceSettings.outputFlags &= ~0x20;	//off
                }

                outPkt.outputFlags = deviceSettings.outputFlags;
                intent.putExtras(outPkt.toBundle());
                sendBroadcast(intent);
            }
        }
    };
    //OBD handler
    boolean obdOn = false;
    /**
     * Switches temperature source bit 0x40 in configFlags by inverting obdOn, the state from
     * populateScreen; only configFlags is sent. populateScreen chooses between the OBD form and
     * the sensor curve form from this same bit, so the layout switches once it runs again.
     */
    public OnClickListener obdListener = new OnClickListener() {
        public void onClick(View arg0) {
            final Intent intent = new Intent("FanControlSetOBD");
            final DeviceSettingsStore outPkt = new DeviceSettingsStore();


            DeviceSettingsStore deviceSettings = settings;
            if (deviceSettings != null) {
                ToggleButton obdbt = (ToggleButton) findViewById(R.id.toggleOBD);
                obdbt.setChecked(obdOn);
                if (obdOn == false) {
                    deviceSettings.configFlags |= 0x40;	//use obd1 for temperature
                } else {
                    deviceSettings.configFlags &= ~0x40; //use external sensors mode
                }

                outPkt.configFlags = deviceSettings.configFlags;
                intent.putExtras(outPkt.toBundle());
                sendBroadcast(intent);
            }
        }
    };
    //TS handler
    boolean tsOn = false;
    /**
     * Same pattern as obdListener for bit 0x800 of configFlags, driven by tsOn as last set by
     * populateScreen.
     */
    public OnClickListener tsListener = new OnClickListener() {
        public void onClick(View arg0) {
            final Intent intent = new Intent("FanControlSetTS");
            final DeviceSettingsStore outPkt = new DeviceSettingsStore();

            DeviceSettingsStore deviceSettings = settings;
            if (deviceSettings != null) {
                ToggleButton tsbt = (ToggleButton) findViewById(R.id.toggleTSFREQ);
                tsbt.setChecked(tsOn);
                if (tsOn == false) {
                    deviceSettings.configFlags |= 0x800;		//on
                } else {
                    deviceSettings.configFlags &= ~0x800;		//off
                }

                outPkt.configFlags = deviceSettings.configFlags;
                intent.putExtras(outPkt.toBundle());
                sendBroadcast(intent);
            }
        }
    };

    //TC handler
    boolean tcOn = false;
    /**
     * Same pattern as obdListener for bit 0x100 of configFlags, driven by tcOn as last set by
     * populateScreen.
     */
    public OnClickListener tcListener = new OnClickListener() {
        public void onClick(View arg0) {
            final Intent intent = new Intent("FanControlSetTC");
            final DeviceSettingsStore outPkt = new DeviceSettingsStore();

            DeviceSettingsStore deviceSettings = settings;
            if (deviceSettings != null) {
                ToggleButton tcbt = (ToggleButton) findViewById(R.id.toggleTCFREQ);
                tcbt.setChecked(tcOn);
                if (tcOn == false) {
                    deviceSettings.configFlags |= 0x100;        //on
                } else {
                    deviceSettings.configFlags &= ~0x100;        //off
                }

                outPkt.configFlags = deviceSettings.configFlags;

                intent.putExtras(outPkt.toBundle());
                sendBroadcast(intent);
            }
        }
    };

    //VF2 handler
    boolean vf2On = false;
    /**
     * Same pattern as obdListener for bit 0x80 of configFlags, driven by vf2On as last set by
     * populateScreen.
     */
    public OnClickListener vf2Listener = new OnClickListener() {
        public void onClick(View arg0) {
            final Intent intent = new Intent("FanControlSetVF2");
            final DeviceSettingsStore outPkt = new DeviceSettingsStore();

            DeviceSettingsStore deviceSettings = settings;
            if (deviceSettings != null) {

                ToggleButton toggleButton = (ToggleButton) findViewById(R.id.toggleVF2FREQ);

                toggleButton.setChecked(vf2On);

                if (vf2On == false) {
                    deviceSettings.configFlags |= 0x80; //on
                } else {
                    deviceSettings.configFlags &= ~0x80;//off
                }

                outPkt.configFlags = deviceSettings.configFlags;
                intent.putExtras(outPkt.toBundle());
                sendBroadcast(intent);
            }
        }
    };

	/**
	 * Broadcasts PANIC_INTENT with no extras and leaves settings untouched. Its button is the one
	 * control onCreate leaves visible and the one populateScreen hides.
	 */
	public OnClickListener panicListener = new OnClickListener() {
		public void onClick(View arg0) {
			final Intent intent = new Intent("PANIC_INTENT");
			sendBroadcast(intent);
		}
	};

    /**
     * When the connection is lost, the screen closes itself; the log call only records the event.
     */
    @Override
    protected void onDisconnect()
    {
        Log.i("ExecuteDisconnectionLogic()", "OUI OUI!");
        finish();
    }

    /**
     * Maps the reply code to UI feedback. 5 and 6 end the progress indicator silently, 1 reports a
     * bad password, and 2, 3 or any code not listed reports a communication error.
     */
    @Override
    protected void onApplyResult(int rc)
    {
        switch (rc) {

            // Code 0 changes nothing, not even the progress indicator.
            case 0: {
                break;
            }

            case 5: {
                hideProgress();
                break;
            }

            case 6: {
                hideProgress();
                break;
            }

            case 1: {
                // bad password
                hideProgress();

                Toast.makeText(context,
                        "Error while applying settings, bad password sent from phone.",
                        Toast.LENGTH_LONG)
                        .show();
                break;
            }

            // default is grouped with 2 and 3, so an unknown code, 4 for example, is reported as a
            // communication error.
            default:
            case 2:
            case 3: {
                hideProgress();

                // Error
                Toast.makeText(context,
                        "Error while applying settings, communication error between phone and device.",
                        Toast.LENGTH_LONG).show();
                break;
            }
        }
    }

    /**
     * Refreshes the whole form. It reloads the curves, shows the channel spinners and their
     * warnings, and restores each toggle along with its mirror field (fanOn, wrnOn, obdOn, tcOn,
     * tsOn, vf2On). Once the settings are loaded, it fills the thresholds in OBD or sensor curve
     * units. The toggle listeners never update those mirror fields themselves, so they depend on
     * this method.
     */
    @Override
    protected void populateScreen()
    {
        // saveChannelSelection uses the same database name and version 82, so both places open the
        // same database.
        DatabaseHelper.init(context, "myDatabase.db", null, 82);
        DatabaseHelper db = DatabaseHelper.getInstance();

        List<CurveInfo> databaseData = db.getCurves();

        // Unlike in the listeners, deviceSettings is used below without a null check, so settings
        // must already be set when this runs.
        final DeviceSettingsStore deviceSettings = settings;

        final Button panicCtrl = (Button) findViewById(R.id.panicButton);
        final Button applyCtrl = (Button) findViewById(R.id.buttonApplySettings);
        final EditText audioAlarm = (EditText) findViewById(R.id.editTextAudioAlarm);
        final EditText fanOnCtrl = (EditText) findViewById(R.id.editTextFanON);
        final EditText fanOffCtrl = (EditText) findViewById(R.id.editTextFanOFF);
        final CheckBox preemptiveCtrl = (CheckBox) findViewById(R.id.checkBoxPreemptive);
        final CheckBox acModeOverrideCtrl = (CheckBox) findViewById(R.id.checkBoxTTcoolant);
        final CheckBox severeFaultCtrl = (CheckBox) findViewById(R.id.checkBoxSevereFault);
        final EditText warmTresholdCtrl = (EditText) findViewById(R.id.editTextWarmed);
        final EditText fanLowSpeedCtrl = (EditText) findViewById(R.id.editTextLowSpeed);
        final EditText fanHighSpeedCtrl = (EditText) findViewById(R.id.editTextHighSpeed);
        final EditText preemptiveThresholdCtrl = (EditText) findViewById(R.id.editTextFrameCnt);
        final ToggleButton fanbt = (ToggleButton) findViewById(R.id.toggleFan);
        final ToggleButton WRNbt = (ToggleButton) findViewById(R.id.toggleWrn);
        final ToggleButton OBDtg = (ToggleButton) findViewById(R.id.toggleOBD);
        final ToggleButton VF2toggle = (ToggleButton) findViewById(R.id.toggleVF2FREQ);
        final ToggleButton TCtoggle = (ToggleButton) findViewById(R.id.toggleTCFREQ);
        final ToggleButton TStoggle = (ToggleButton) findViewById(R.id.toggleTSFREQ);
        final EditText batteryVoltageCtrl = (EditText) findViewById(R.id.editTextBattery);

        final TextView mainTitleCtrl = (TextView) findViewById(R.id.TextView01);
        final TextView fanOnTitleCtrl = (TextView) findViewById(R.id.textViewFanOn);
        final TextView warmedTitleCtrl = (TextView) findViewById(R.id.textView2);
        final TextView fanHighSpeedTitleCtrl = (TextView) findViewById(R.id.textView6);
        final TextView preemptiveThresholdTitleCtrl = (TextView) findViewById(R.id.textView5);
        final TextView fanLowSpeedTitleCtrl = (TextView) findViewById(R.id.textView1);
        final TextView fanOffTitleCtrl = (TextView) findViewById(R.id.textView3);
        final TextView alarmTitleCtrl = (TextView) findViewById(R.id.textView4);

        // show/hide top right button.
        Button apply_btn = (Button) findViewById(R.id.buttonAdapterSetting);
        apply_btn.setVisibility(View.VISIBLE);

        final Spinner spinRPM  = (Spinner) findViewById(R.id.spinRPM);
        final Spinner spinSPD  = (Spinner) findViewById(R.id.spinSPD);
        final Spinner spinECT  = (Spinner) findViewById(R.id.spinECT);
        final Spinner spinOILP = (Spinner) findViewById(R.id.spinOILP);
        final Spinner spinINJ  = (Spinner) findViewById(R.id.spinINJ);

        final TextView channelsWarnCtrl = (TextView) findViewById(R.id.textWarning);
        final TextView channelsWarnECTCtrl = (TextView) findViewById(R.id.textWarningECT);

        final TextView channelsTitleCtrl = (TextView) findViewById(R.id.textViewChannels);
        final TextView rpmTitleCtrl = (TextView) findViewById(R.id.textRpmChannel);
        final TextView spdTitleCtrl = (TextView) findViewById(R.id.textViewSPDchannel);
        final TextView injTitleCtrl = (TextView) findViewById(R.id.textViewINJchannel);
        final TextView ectTitleCtrl = (TextView) findViewById(R.id.textViewECTchannel);
        final TextView oilpTitleCtrl = (TextView) findViewById(R.id.textViewOILPchannel);


        // Reverses the hidden state that onCreate set up: the panic button goes away and the setup
        // controls and channel spinners appear, except the OILP spinner, which stays hidden while
        // its title is shown.
        panicCtrl.setVisibility(View.GONE);
        applyCtrl.setVisibility(View.VISIBLE);
        VF2toggle.setVisibility(View.VISIBLE);
        TCtoggle.setVisibility(View.VISIBLE);
        TStoggle.setVisibility(View.VISIBLE);
        OBDtg.setVisibility(View.VISIBLE);
        severeFaultCtrl.setVisibility(View.VISIBLE);
        spinRPM.setVisibility(View.VISIBLE);
        spinSPD.setVisibility(View.VISIBLE);
        spinECT.setVisibility(View.VISIBLE);
        spinOILP.setVisibility(View.GONE);
        spinINJ.setVisibility(View.VISIBLE);

        channelsTitleCtrl.setVisibility(View.VISIBLE);
        rpmTitleCtrl.setVisibility(View.VISIBLE);
        spdTitleCtrl.setVisibility(View.VISIBLE);
        injTitleCtrl.setVisibility(View.VISIBLE);
        ectTitleCtrl.setVisibility(View.VISIBLE);
        oilpTitleCtrl.setVisibility(View.VISIBLE);

        // Same app-named preference file that the apply listener writes.
        SharedPreferences prefs = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);

        //clear all curves
        tsData = vf2Data = abData = ttData = ts2Data = vf22Data = tc2Data = tcData = null;

        // get all keys
        tsKey  = PreferenceHelper.getString(prefs, AppKeys.TS_KEY, AppKeys.TS_DEFAULT);
        vf2Key = PreferenceHelper.getString(prefs, AppKeys.VF2_KEY, AppKeys.VF2_DEFAULT);
        tcKey  = PreferenceHelper.getString(prefs, AppKeys.TC_KEY, AppKeys.TC_DEFAULT);
        ts2Key = PreferenceHelper.getString(prefs, AppKeys.TS2_KEY, AppKeys.TS2_DEFAULT);
        vf22Key= PreferenceHelper.getString(prefs, AppKeys.VF22_KEY, AppKeys.VF22_DEFAULT);
        tc2Key = PreferenceHelper.getString(prefs, AppKeys.TC2_KEY, AppKeys.TC2_DEFAULT);

        ttKey  = PreferenceHelper.getString(prefs, AppKeys.TT_KEY, AppKeys.TT_DEFAULT);
        abKey  = PreferenceHelper.getString(prefs, AppKeys.AB_KEY, AppKeys.AB_DEFAULT);

        // Get selected chennels curves
        tsData =  CurveInfo.find(tsKey,"TDV_TS",   databaseData, context);
        // Each lookup gets the stored key and a channel tag; a null result is treated below as a
        // missing curve.
        vf2Data = CurveInfo.find(vf2Key,"TDV_VF2", databaseData, context);
        ts2Data = CurveInfo.find(ts2Key,"TDV_TS2", databaseData, context);
        vf22Data= CurveInfo.find(vf22Key,"TDV_VF22",databaseData, context);
        tc2Data = CurveInfo.find(tc2Key,"TDV_TC2", databaseData, context);

        ttData  = CurveInfo.find(ttKey,"TDV_TT",   databaseData, context);
        abData  = CurveInfo.find(abKey,"TDV_AB",   databaseData, context);

        tcData = CurveInfo.find(tcKey,"TDV_TC",   databaseData, context);

        // warn and reset the selections when a VF2, TC or TS curve is missing
        if( vf2Data == null || tcData == null || tsData == null) {
            // If any of VF2, TC or TS is missing, the warning is shown and RPM, SPD and INJ are
            // moved to index 0. The AppKeys selections applied further down are set afterwards, so
            // they decide the final positions.
            channelsWarnCtrl.setVisibility(View.VISIBLE);
            spinRPM.setEnabled(true);
            spinRPM.setSelection(0);

            spinSPD.setEnabled(true);
            spinSPD.setSelection(0);

            spinINJ.setEnabled(true);
            spinINJ.setSelection(0);

        } else {
            channelsWarnCtrl.setVisibility(View.GONE);

            spinRPM.setEnabled(true);

            spinSPD.setEnabled(true);

            spinINJ.setEnabled(true);
        }

        if( abData == null || ttData == null) {
            // A missing AB or TT curve disables the ECT spinner so the user cannot change it,
            // although its position is still set from AppKeys below.
            channelsWarnECTCtrl.setVisibility(View.VISIBLE);

            spinECT.setEnabled(false);
            spinECT.setSelection(0);

        } else {
            channelsWarnECTCtrl.setVisibility(View.GONE);

            spinECT.setVisibility(View.VISIBLE);
            spinECT.setEnabled(true);
        }

        // handle spinners to reflect current channels selection.
        final AppKeys channelCfg= new AppKeys();
        // load brings in the channel indices that saveChannelSelection last saved; they index the
        // lists built in onCreate.
        channelCfg.load(context);

        spinRPM.setSelection(channelCfg.rpmChannel);

        spinSPD.setSelection(channelCfg.spdChannel);

        spinINJ.setSelection(channelCfg.injChannel);

        spinECT.setSelection(channelCfg.ectChannel);


        //show the settings controls only once the device settings are loaded
        if (deviceSettings.isLoaded()) {
            applyCtrl.setVisibility(View.VISIBLE);
            audioAlarm.setVisibility(View.VISIBLE);
            fanOnCtrl.setVisibility(View.VISIBLE);
            fanOffCtrl.setVisibility(View.VISIBLE);
            preemptiveCtrl.setVisibility(View.VISIBLE);
            warmTresholdCtrl.setVisibility(View.VISIBLE);
            fanLowSpeedCtrl.setVisibility(View.VISIBLE);
            fanHighSpeedCtrl.setVisibility(View.VISIBLE);
            preemptiveThresholdCtrl.setVisibility(View.VISIBLE);

            fanbt.setVisibility(View.VISIBLE);
            // The battery voltage field is hidden in both cases and disabled at the end of this
            // method.
            batteryVoltageCtrl.setVisibility(View.GONE);
            WRNbt.setVisibility(View.VISIBLE);

            mainTitleCtrl.setVisibility(View.VISIBLE);
            fanOnTitleCtrl.setVisibility(View.VISIBLE);
            warmedTitleCtrl.setVisibility(View.VISIBLE);
            fanHighSpeedTitleCtrl.setVisibility(View.VISIBLE);
            preemptiveThresholdTitleCtrl.setVisibility(View.VISIBLE);
            fanLowSpeedTitleCtrl.setVisibility(View.VISIBLE);
            fanOffTitleCtrl.setVisibility(View.VISIBLE);
            alarmTitleCtrl.setVisibility(View.VISIBLE);
        } else {
            audioAlarm.setVisibility(View.GONE);
            fanOnCtrl.setVisibility(View.GONE);
            fanOffCtrl.setVisibility(View.GONE);
            preemptiveCtrl.setVisibility(View.GONE);
            warmTresholdCtrl.setVisibility(View.GONE);
            fanLowSpeedCtrl.setVisibility(View.GONE);
            fanHighSpeedCtrl.setVisibility(View.GONE);
            preemptiveThresholdCtrl.setVisibility(View.GONE);

            fanbt.setVisibility(View.GONE);
            batteryVoltageCtrl.setVisibility(View.GONE);
            WRNbt.setVisibility(View.GONE);
            // The override checkbox is hidden here; on the loaded path the mode branch below
            // decides whether it is shown.
            acModeOverrideCtrl.setVisibility(View.GONE);

            mainTitleCtrl.setVisibility(View.GONE);
            fanOnTitleCtrl.setVisibility(View.GONE);
            warmedTitleCtrl.setVisibility(View.GONE);
            fanHighSpeedTitleCtrl.setVisibility(View.GONE);
            preemptiveThresholdTitleCtrl.setVisibility(View.GONE);
            fanLowSpeedTitleCtrl.setVisibility(View.GONE);
            fanOffTitleCtrl.setVisibility(View.GONE);
            alarmTitleCtrl.setVisibility(View.GONE);

        }


        //restore toggles and engine flags state
        final Boolean useF = PreferenceHelper.getBoolean(
                prefs,
                "fahrenheit", false);

        // Written by the apply listener: the OBD path stores Celsius and the sensor path stores
        // the typed number. 100 is used when nothing has been stored.
        final int audioTemp = PreferenceHelper.getInt(
                prefs,
                "ECT_AUDIO_ALARM",
                100);

        //engine flags
        engineFlags = PreferenceHelper.getInt(
                prefs,
                EngineSpecConfig.flagsPresetKey,
                EngineSpecConfig.defaultFlags);


        //toggle buttons
        severeFaultCtrl.setChecked((deviceSettings.configFlags & 0x400) == 0x400);
        // Each mirror field is copied from its button right after the button is set, which gives
        // the listeners the current state to invert on the next click.
        fanbt.setChecked((deviceSettings.outputFlags & 1) == 1);
        fanOn = fanbt.isChecked();
        WRNbt.setChecked((deviceSettings.outputFlags & 0x20) == 0x20) ;
        wrnOn = WRNbt.isChecked() ;

        // Bit 0x40 decides both this toggle and which display branch runs further down.
        if((deviceSettings.configFlags & 0x40) == 0x40) {
            OBDtg.setChecked(true) ;
        } else {
            OBDtg.setChecked(false) ;
        }

        obdOn = OBDtg.isChecked();

        TCtoggle.setChecked(((deviceSettings.configFlags & 0x100) == 0x100));
        tcOn = TCtoggle.isChecked();

        TStoggle.setChecked((deviceSettings.configFlags & 0x800) == 0x800) ;
        tsOn = TStoggle.isChecked();

        VF2toggle.setChecked((deviceSettings.configFlags & 0x80) == 0x80) ;
        vf2On = VF2toggle.isChecked();

        // In OBD mode the Celsius preference is shown in the display unit. When the settings are
        // loaded and OBD is off, the sensor branch below writes the stored number unconverted
        // instead.
        if (obdOn) {
            if (useF == false) {
                audioAlarm.setText(String.valueOf(audioTemp));
            } else {
                audioAlarm.setText(String.valueOf((int)celsius_to_fahr(audioTemp)));
            }
        }

        //only read variables when retrieved meaning we're ready to use them
        if (deviceSettings.isLoaded()) {
            RequestFrame req = new RequestFrame();
            req.requestCode = 473;

            if (obdOn)
            {
                fanLowSpeedCtrl.setVisibility(View.VISIBLE);
                fanHighSpeedCtrl.setVisibility(View.VISIBLE);
                preemptiveThresholdCtrl.setVisibility(View.VISIBLE);
                warmTresholdCtrl.setVisibility(View.VISIBLE);
                preemptiveThresholdTitleCtrl.setVisibility(View.VISIBLE);
                fanLowSpeedTitleCtrl.setVisibility(View.VISIBLE);
                fanOffTitleCtrl.setVisibility(View.VISIBLE);
                alarmTitleCtrl.setVisibility(View.VISIBLE);
                preemptiveCtrl.setVisibility(View.VISIBLE);

                preemptiveCtrl.setChecked((deviceSettings.configFlags & 0x10) == 0x10);

                // Device speeds are km/h. With mph, 100 km/h is shown as 62.137, rounded to 62.
                fanLowSpeedCtrl.setText(Integer.toString((useMph) ? Math.round((deviceSettings.lowSpeed * kmh_to_mph_conv)) : deviceSettings.lowSpeed));
                fanHighSpeedCtrl.setText(Integer.toString(((useMph) ? Math.round((deviceSettings.highSpeed * kmh_to_mph_conv)) : deviceSettings.highSpeed)));

                // The frame count is shown as stored, with no unit change.
                preemptiveThresholdCtrl.setText(Integer.toString(deviceSettings.frameCount));

                //auto units for temperature
                boolean useF2 = (PreferenceHelper.getInt(
                        prefs,
                        EngineSpecConfig.flagsPresetKey,
                        EngineSpecConfig.defaultFlags) & ConfigMasks.k_MaskUseF) == ConfigMasks.k_MaskUseF;

                // OBD mode has no curve choice, so the override checkbox is hidden.
                acModeOverrideCtrl.setVisibility(View.GONE);

                // toDisplayTemp reverses toRawTemp. With useF2 false, a raw value r reads table
                // entry 255 - r, so a value packed as 245 shows entry 10, which is the upper edge
                // of the interval that toRawTemp matched.
                fanOnCtrl.setText(Integer.toString(toDisplayTemp(deviceSettings.fanOnTemp,useF2)));
                fanOffCtrl.setText(Integer.toString(toDisplayTemp(deviceSettings.fanOffTemp,useF2)));
                warmTresholdCtrl.setText(Integer.toString(toDisplayTemp(deviceSettings.warmedTemp,useF2)));

            } else {

                // Request code 1024 is only handed to toDisplay below; nothing is broadcast from
                // here.
                RequestFrame req2 = new RequestFrame();
                req2.requestCode = 1024;
                acModeOverrideCtrl.setVisibility(View.VISIBLE);
                acModeOverrideCtrl.setChecked((deviceSettings.configFlags & 0x200) == 0x200) ;

                int raw2;
                CurveInfo curveInfo2 = null;
                // TT is used when the override box is ticked and a TT curve exists; otherwise AB
                // is used if present, and with neither curve, raw numbers are shown.
                if(acModeOverrideCtrl.isChecked() && ttData != null)
                {
                    curveInfo2 = ttData;
                }
                else if(abData != null)
                {
                    curveInfo2 = abData;
                }

                if(curveInfo2 != null)
                {
                    SensorCurve seCurve = curveInfo2.curves.get(curveInfo2.selection.index);

                    // toDisplay gets the raw value as a float along with the curve's inverted
                    // flag, and the result is truncated to an int for the field.
                    fanOnCtrl.setText(Integer.toString((int)seCurve.toDisplay(req2,(float)deviceSettings.fanOnTemp,curveInfo2.inverted)));
                    fanOffCtrl.setText(Integer.toString((int)seCurve.toDisplay(req2,(float)deviceSettings.fanOffTemp,curveInfo2.inverted)));
                    raw2 = (int)seCurve.toDisplay(req2,(float)deviceSettings.warmedTemp,curveInfo2.inverted);
                }
                else
                {
                    // With no curve, the stored raw numbers appear as they are, the same numbers
                    // the apply listener sends back when it has no curve.
                    fanOnCtrl.setText(Integer.toString(deviceSettings.fanOnTemp));
                    fanOffCtrl.setText(Integer.toString(deviceSettings.fanOffTemp));
                    raw2 = deviceSettings.warmedTemp;
                }

                warmTresholdCtrl.setText(Integer.toString(raw2));

                // In this mode the alarm preference is shown without unit conversion.
                audioAlarm.setText(String.valueOf(audioTemp));

                // These controls are hidden in sensor mode, but validateSettings still requires
                // each hidden field to hold a number once settings are loaded, so the text left in
                // them matters.
                fanLowSpeedCtrl.setVisibility(View.GONE);
                fanHighSpeedCtrl.setVisibility(View.GONE);
                preemptiveThresholdCtrl.setVisibility(View.GONE);
                warmTresholdCtrl.setVisibility(View.GONE);
                preemptiveThresholdTitleCtrl.setVisibility(View.GONE);

                fanLowSpeedTitleCtrl.setVisibility(View.GONE);
                fanOffTitleCtrl.setVisibility(View.GONE);
                alarmTitleCtrl.setVisibility(View.GONE);
                preemptiveCtrl.setVisibility(View.GONE);

            }
        }
        //enable controls
        TStoggle.setEnabled(true);
        severeFaultCtrl.setEnabled(true);
        acModeOverrideCtrl.setEnabled(true);
        audioAlarm.setEnabled(true);
        fanOnCtrl.setEnabled(true);
        fanOffCtrl.setEnabled(true);
        preemptiveCtrl.setEnabled(true);
        warmTresholdCtrl.setEnabled(true);
        fanLowSpeedCtrl.setEnabled(true);
        fanHighSpeedCtrl.setEnabled(true);
        preemptiveThresholdCtrl.setEnabled(true);
        fanbt.setEnabled(true);
        batteryVoltageCtrl.setEnabled(false);

    }

    /**
     * Returns false and shows a toast on the first rule broken. Channel rules are always checked;
     * temperature rules, and that every field holds a number, only once the settings are loaded;
     * speed, warm and frame rules only when preemptive is enabled.
     */
    private Boolean validateSettings() {
        DeviceSettingsStore deviceSettings = settings;

        // read channel selections
        final Spinner spinRPM = (Spinner) findViewById(R.id.spinRPM);
        int selectedChannelRPM =  spinRPM.getSelectedItemPosition();
        final Spinner spinSPD = (Spinner) findViewById(R.id.spinSPD);
        int selectedChannelSPD =  spinSPD.getSelectedItemPosition();
        final Spinner spinINJ = (Spinner) findViewById(R.id.spinINJ);
        int selectedChannelINJ =  spinINJ.getSelectedItemPosition();
        final Spinner spinECT = (Spinner) findViewById(R.id.spinECT);
        int selectedChannelECT =  spinECT.getSelectedItemPosition();
        final Spinner spinOILP = (Spinner) findViewById(R.id.spinOILP);
        int selectedChannelOILP =  spinOILP.getSelectedItemPosition();

        // The SPD list ends with GPS data at 4, where the RPM and INJ lists go on with VF2(2).
        int spdInput = (selectedChannelSPD == 4) ? -1 : selectedChannelSPD;
        // Example: RPM at 2 (TC) and SPD at 2 (TC) is rejected, while RPM, SPD and INJ all at 0
        // passes.
        Boolean RPM_SPD_errorState = (selectedChannelRPM == spdInput);
        // INJ is checked against both SPD and RPM; for example INJ 3 (TS) with SPD 3 (TS) is
        // rejected even when RPM is 0.
        Boolean SPD_INJ_errorState = (spdInput == selectedChannelINJ) || (selectedChannelRPM == selectedChannelINJ);

        // Index 0 (OBD1 data) may be shared; any other channel shared by RPM, SPD or INJ is
        // rejected.
        if(((selectedChannelRPM != 0) && RPM_SPD_errorState) ||
                ((selectedChannelINJ != 0) && SPD_INJ_errorState)) {

            Toast.makeText(context, "there is a conflict with the RPM,SPD or INJ channels. please solve.",
                    Toast.LENGTH_LONG).show();
            return false;
        }

        // ECT index 1 is AB and index 2 is TT, while the OILP list has AB at 1 and TT at 6, so
        // each pair here uses the same sensor twice.
        Boolean ECT_OIL_errorState = (((selectedChannelECT == 1) && (selectedChannelOILP == 1)) ||
                ((selectedChannelECT == 2) && (selectedChannelOILP == 6)));

        if(ECT_OIL_errorState) {

            Toast.makeText(context, "there is a conflict with the ECT and OIL pressure channels. please solve.",
                    Toast.LENGTH_LONG).show();
            return false;
        }
        // OILP 3, 4 and 5 are VF2, TC and TS, which sit at 1, 2 and 3 in the RPM, SPD and INJ
        // lists, so any matching pair puts one sensor on two channels. Example: OILP 4 with SPD 2
        // both name TC and is rejected.
        Boolean OIL_RPM_SPD_errorState =  ((selectedChannelOILP == 3) && (selectedChannelRPM == 1) ||
                ((selectedChannelOILP == 4) && (selectedChannelRPM == 2)) ||
                ((selectedChannelOILP == 5) && (selectedChannelRPM == 3))) ||

                ((selectedChannelOILP == 3) && (selectedChannelSPD == 1) ||
                        ((selectedChannelOILP == 4) && (selectedChannelSPD == 2)) ||
                        ((selectedChannelOILP == 5) && (selectedChannelSPD == 3))) ||


                ((selectedChannelOILP == 3) && (selectedChannelINJ == 1) ||
                        ((selectedChannelOILP == 4) && (selectedChannelINJ == 2)) ||
                        ((selectedChannelOILP == 5) && (selectedChannelINJ == 3)));

        if(OIL_RPM_SPD_errorState) {

            Toast.makeText(context, "there is a conflict with the OIL pressure channels and RPM,SPD or INJ. please solve.",
                    Toast.LENGTH_LONG).show();
            return false;
        }



        // Threshold fields are parsed only after the settings are loaded; before that, the channel
        // checks alone decide.
        if (deviceSettings.isLoaded()) {

            EditText fanOn = (EditText) findViewById(R.id.editTextFanON);
            EditText fanOff = (EditText) findViewById(R.id.editTextFanOFF);

            ToggleButton obdbt = (ToggleButton) findViewById(R.id.toggleOBD);

            int fanOnTemp, fanOffTemp;

            try {
                fanOnTemp = Integer.parseInt(fanOn.getText().toString());
            } catch (Exception e) {
                Toast.makeText(context, "Unable to parse the ON temperature.", Toast.LENGTH_LONG).show();
                return false;
            }

            try {
                fanOffTemp = Integer.parseInt(fanOff.getText().toString());
            } catch (Exception e) {
                Toast.makeText(context, "Unable to parse the off temperature.", Toast.LENGTH_LONG).show();
                return false;
            }

            // Compared in the typed unit: ON 95 with OFF 90 passes, and equal values are rejected.
            if (fanOffTemp >= fanOnTemp) {
                Toast.makeText(context, "Fan ON temp must be higher than Fan OFF temp", Toast.LENGTH_LONG).show();
                return false;
            }

            try {
                Integer.parseInt(((EditText) findViewById(R.id.editTextAudioAlarm)).getText().toString());
            } catch (Exception e) {
                Toast.makeText(context, "Unable to parse the audio alarm temperature.", Toast.LENGTH_LONG).show();
                return false;
            }

            // The apply parses these fields whether or not preemptive is enabled.
            EditText warmTresholdCtrl = (EditText) findViewById(R.id.editTextWarmed);
            int warmThreshold;

            try {
                warmThreshold = Integer.parseInt(warmTresholdCtrl.getText().toString());
            } catch (Exception e) {
                Toast.makeText(context, "Unable to parse the warmed up temperature treshold.", Toast.LENGTH_LONG).show();
                return false;
            }

            EditText fanLowSpeedCtrl = (EditText) findViewById(R.id.editTextLowSpeed);
            int fanLowSpeed;

            try {
                fanLowSpeed = Integer.parseInt(fanLowSpeedCtrl.getText().toString());
            } catch (Exception e) {
                Toast.makeText(context, "Unable to parse the low speed treshold.", Toast.LENGTH_LONG).show();
                return false;
            }

            EditText fanHighSpeedCtrl = (EditText) findViewById(R.id.editTextHighSpeed);
            int fanHighSpeed;

            try {
                fanHighSpeed = Integer.parseInt(fanHighSpeedCtrl.getText().toString());
            } catch (Exception e) {
                Toast.makeText(context, "Unable to parse the high speed treshold.", Toast.LENGTH_LONG).show();
                return false;
            }

            EditText frameCnt = (EditText) findViewById(R.id.editTextFrameCnt);
            int frameCntInt;

            try {
                frameCntInt = Integer.parseInt(frameCnt.getText().toString());
            } catch (Exception e) {
                Toast.makeText(context, "Unable to parse the frame count.", Toast.LENGTH_LONG).show();
                return false;
            }

            // With preemptive on, warm must be below OFF, which is already below ON. For example,
            // warm 80, OFF 90, ON 95 passes, while warm 90 with OFF 90 fails.
            CheckBox preemptiveCtrl = (CheckBox) findViewById(R.id.checkBoxPreemptive);
            if (preemptiveCtrl.isChecked()) {
                if ((warmThreshold >= fanOnTemp) || (warmThreshold >= fanOffTemp)) {
                    Toast.makeText(context, "Warm temperature must be lower than ON temp and OFF temp", Toast.LENGTH_LONG).show();
                    return false;
                }

                // Speeds are compared as typed, before milesToKm converts them; for example low 30
                // with high 60 passes.
                if ((fanHighSpeed == 0)) {
                    Toast.makeText(context, "high speed cannot be 0", Toast.LENGTH_LONG).show();
                    return false;
                }
                if ((fanLowSpeed >= fanHighSpeed) || (fanHighSpeed == 0)) {
                    Toast.makeText(context, "Low speed cannot be greater than high speed", Toast.LENGTH_LONG).show();
                    return false;
                }

                if ((fanLowSpeed == fanHighSpeed)) {
                    Toast.makeText(context, "Low speed must be different from high speed", Toast.LENGTH_LONG).show();
                    return false;
                }

                // Only zero is rejected for the frame count.
                if ((frameCntInt == 0)) {
                    Toast.makeText(context, "activation frame count cannot be 0", Toast.LENGTH_LONG).show();
                    return false;
                }
            }
        }

        // Reaching this line with settings not loaded means only the channel rules were checked.
        return true;
    }

	//converts a raw temperature to the displayed unit using the temperature table
	public int toDisplayTemp(int temp, Boolean F) {
		// Values above 255 are read as 0 so the index stays in the table. With F false, a stored
		// 300 is treated as 0 and reads entry 255.
		if (temp > 255)
			temp = 0;

        // F false reads the table from the far end at index 255 - temp, while F true reads index
        // temp directly; the table value is truncated to an int.
        int tempTable = (int) ((F == false)? TemperatureTable.values[255-temp] : TemperatureTable.values[temp]);

        // The table result is treated as Celsius and converted only for the Fahrenheit display
        // preference, the reverse of the conversion at the top of toRawTemp.
        int userPrefDependentTemp = (int) ((useFahrenheit == true)? celsius_to_fahr(tempTable) : tempTable);

        return userPrefDependentTemp;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before setContentView, so this call must stay
        // first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.fancontrol_features);

        final Button panicCtrl = (Button) findViewById(R.id.panicButton);
        final Button applyCtrl = (Button) findViewById(R.id.buttonApplySettings);
        final EditText audioAlarm = (EditText) findViewById(R.id.editTextAudioAlarm);
        final EditText fanOnCtrl = (EditText) findViewById(R.id.editTextFanON);
        final EditText fanOffCtrl = (EditText) findViewById(R.id.editTextFanOFF);
        final CheckBox preemptiveCtrl = (CheckBox) findViewById(R.id.checkBoxPreemptive);
        final CheckBox acModeOverrideCtrl = (CheckBox) findViewById(R.id.checkBoxTTcoolant);
        final CheckBox severeFaultCtrl = (CheckBox) findViewById(R.id.checkBoxSevereFault);
        final CheckBox invertCtrl = (CheckBox) findViewById(R.id.checkBoxInvertcoolant);
        final EditText warmTresholdCtrl = (EditText) findViewById(R.id.editTextWarmed);
        final EditText fanLowSpeedCtrl = (EditText) findViewById(R.id.editTextLowSpeed);
        final EditText fanHighSpeedCtrl = (EditText) findViewById(R.id.editTextHighSpeed);
        final EditText preemptiveThresholdCtrl = (EditText) findViewById(R.id.editTextFrameCnt);
        final ToggleButton fanbt = (ToggleButton) findViewById(R.id.toggleFan);
        final ToggleButton WRNbt = (ToggleButton) findViewById(R.id.toggleWrn);
        final ToggleButton OBDtg = (ToggleButton) findViewById(R.id.toggleOBD);
        final ToggleButton VF2toggle = (ToggleButton) findViewById(R.id.toggleVF2FREQ);
        final ToggleButton TCtoggle = (ToggleButton) findViewById(R.id.toggleTCFREQ);
        final ToggleButton TStoggle = (ToggleButton) findViewById(R.id.toggleTSFREQ);
        final EditText batteryVoltageCtrl = (EditText) findViewById(R.id.editTextBattery);

        final TextView mainTitleCtrl = (TextView) findViewById(R.id.TextView01);
        final TextView fanOnTitleCtrl = (TextView) findViewById(R.id.textViewFanOn);
        final TextView warmedTitleCtrl = (TextView) findViewById(R.id.textView2);
        final TextView fanHighSpeedTitleCtrl = (TextView) findViewById(R.id.textView6);
        final TextView preemptiveThresholdTitleCtrl = (TextView) findViewById(R.id.textView5);
        final TextView fanLowSpeedTitleCtrl = (TextView) findViewById(R.id.textView1);
        final TextView fanOffTitleCtrl = (TextView) findViewById(R.id.textView3);
        final TextView alarmTitleCtrl = (TextView) findViewById(R.id.textView4);

        final Spinner spinRPM  = (Spinner) findViewById(R.id.spinRPM);
        final Spinner spinSPD  = (Spinner) findViewById(R.id.spinSPD);
        final Spinner spinECT  = (Spinner) findViewById(R.id.spinECT);
        final Spinner spinOILP = (Spinner) findViewById(R.id.spinOILP);
        final Spinner spinINJ  = (Spinner) findViewById(R.id.spinINJ);

        final TextView channelsTitleCtrl = (TextView) findViewById(R.id.textViewChannels);
        final TextView rpmTitleCtrl = (TextView) findViewById(R.id.textRpmChannel);
        final TextView spdTitleCtrl = (TextView) findViewById(R.id.textViewSPDchannel);
        final TextView injTitleCtrl = (TextView) findViewById(R.id.textViewINJchannel);
        final TextView ectTitleCtrl = (TextView) findViewById(R.id.textViewECTchannel);
        final TextView oilpTitleCtrl = (TextView) findViewById(R.id.textViewOILPchannel);

        final TextView channelsWarnCtrl = (TextView) findViewById(R.id.textWarning);
        final TextView channelsWarnECTCtrl = (TextView) findViewById(R.id.textWarningECT);

        // show/hide top right button.
        Button apply_btn = (Button) findViewById(R.id.buttonAdapterSetting);
        apply_btn.setVisibility(View.GONE);

        // The screen starts with only the panic button visible; populateScreen later shows the
        // rest and hides the panic button.
        panicCtrl.setVisibility(View.VISIBLE);
        severeFaultCtrl.setVisibility(View.GONE);
        invertCtrl.setVisibility(View.GONE);
        OBDtg.setVisibility(View.GONE);
        VF2toggle.setVisibility(View.GONE);
        TCtoggle.setVisibility(View.GONE);
        applyCtrl.setVisibility(View.GONE);
        fanOnCtrl.setVisibility(View.GONE);
        fanOffCtrl.setVisibility(View.GONE);
        preemptiveCtrl.setVisibility(View.GONE);
        acModeOverrideCtrl.setVisibility(View.GONE);
        warmTresholdCtrl.setVisibility(View.GONE);
        fanLowSpeedCtrl.setVisibility(View.GONE);
        fanHighSpeedCtrl.setVisibility(View.GONE);
        preemptiveThresholdCtrl.setVisibility(View.GONE);

        fanbt.setVisibility(View.GONE);
        batteryVoltageCtrl.setVisibility(View.GONE);
        WRNbt.setVisibility(View.GONE);
        audioAlarm.setVisibility(View.GONE);

        mainTitleCtrl.setVisibility(View.GONE);
        fanOnTitleCtrl.setVisibility(View.GONE);
        warmedTitleCtrl.setVisibility(View.GONE);
        fanHighSpeedTitleCtrl.setVisibility(View.GONE);
        preemptiveThresholdTitleCtrl.setVisibility(View.GONE);
        fanLowSpeedTitleCtrl.setVisibility(View.GONE);
        fanOffTitleCtrl.setVisibility(View.GONE);
        alarmTitleCtrl.setVisibility(View.GONE);

        TStoggle.setVisibility(View.GONE);
        spinRPM.setVisibility(View.GONE);
        spinSPD.setVisibility(View.GONE);
        spinECT.setVisibility(View.GONE);
        spinOILP.setVisibility(View.GONE);
        spinINJ.setVisibility(View.GONE);

        channelsTitleCtrl.setVisibility(View.GONE);
        rpmTitleCtrl.setVisibility(View.GONE);
        spdTitleCtrl.setVisibility(View.GONE);
        injTitleCtrl.setVisibility(View.GONE);
        ectTitleCtrl.setVisibility(View.GONE);
        oilpTitleCtrl.setVisibility(View.GONE);

        channelsWarnCtrl.setVisibility(View.GONE);
        channelsWarnECTCtrl.setVisibility(View.GONE);

        // Nothing in this class calls setResult again, so the caller receives RESULT_CANCELED.
        setResult(RESULT_CANCELED);

        // context is assigned before super.onCreate, so it is already set during that call and for
        // the adapters, toasts and database calls that use it.
        context = this;
        super.onCreate(savedInstanceState);

        // channel selection for SPD
        String spdChannel[]={"OBD1 data","VF2","TC","TS","GPS data"};
        // Positions in these lists are the channel indices used by validateSettings,
        // saveChannelSelection and AppKeys, so moving an entry changes what every stored index
        // means.
        ArrayAdapter<String> SPDAadapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spdChannel);
        spinSPD.setAdapter(SPDAadapter);
        spinSPD.setSelection(0);
        // channel selection for RPM
        String rpmChannel[]={"OBD1 data","VF2","TC","TS","VF2(2)","TC(2)","TS(2)"};
        ArrayAdapter<String> RPMAadapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, rpmChannel);
        spinRPM.setAdapter(RPMAadapter);
        spinRPM.setSelection(0);
        // channel selection for INJ
        spinINJ.setAdapter(RPMAadapter);
        spinINJ.setSelection(0);
        // channel selection for ECT
        String ectChannel[]={"OBD1 data","AB","TT"};
        ArrayAdapter<String> ECTAadapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ectChannel);
        spinECT.setAdapter(ECTAadapter);
        spinECT.setSelection(0);
        // channel selection for OILP
        String oilpChannel[]={"none","AB","VF1","VF2","TC","TS","TT"};
        // OILP has none at 0 and orders its sensors differently from the other lists;
        // validateSettings maps its indices to theirs.
        ArrayAdapter<String> OILPAadapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, oilpChannel);
        spinOILP.setAdapter(OILPAadapter);
        spinOILP.setSelection(0);

        // Each listener reads and writes the shared settings object, so clicks made before
        // populateScreen has set it are ignored by the toggle listeners' null check.
        panicCtrl.setOnClickListener(panicListener);
        applyCtrl.setOnClickListener(applyListener);
        fanbt.setOnClickListener(fanListener);
        WRNbt.setOnClickListener(wrnListener);
        OBDtg.setOnClickListener(obdListener);
        VF2toggle.setOnClickListener(vf2Listener);
        TCtoggle.setOnClickListener(tcListener);
        TStoggle.setOnClickListener(tsListener);

        SharedPreferences appPrefs = getSharedPreferences(getString(R.string.app_name),
                Context.MODE_PRIVATE);
        // Cached once here; milesToKm, toRawTemp, toDisplayTemp and the speed display in
        // populateScreen all use these values.
        useMph = PreferenceHelper.getBoolean(appPrefs, "spdMPH", false);
        useFahrenheit = PreferenceHelper.getBoolean(appPrefs, "fahrenheit", false);

        TStoggle.setEnabled(true);
        audioAlarm.setEnabled(true);
        fanOnCtrl.setEnabled(true);
        fanOffCtrl.setEnabled(true);
        preemptiveCtrl.setEnabled(true);
        acModeOverrideCtrl.setEnabled(true);
        severeFaultCtrl.setEnabled(true);
        warmTresholdCtrl.setEnabled(true);
        fanLowSpeedCtrl.setEnabled(true);
        fanHighSpeedCtrl.setEnabled(true);
        preemptiveThresholdCtrl.setEnabled(true);
        fanbt.setEnabled(true);
        batteryVoltageCtrl.setEnabled(false);

    }

    /**
     * The three lifecycle overrides only pass the call to the parent.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart(){
        super.onStart();
    }

    @Override
    public void onStop(){
        super.onStop();
    }

	//conversion to the raw temperature table index
	public int toRawTemp(int temp, Boolean F) {
		// Scans adjacent table entries for the interval that holds temp. The tests can only match
		// where table[k] is greater than table[k + 1].
		final float[] table = TemperatureTable.values;
		int k, index = 255;

        // When the display unit is Fahrenheit, the entered value is first passed through
        // fahr_to_celcius, so the table lookups below always compare against the
        // Celsius-side input.
        if (useFahrenheit == true)
            temp = (int) fahr_to_celcius(temp);

        // F false: temp in (table[k + 1], table[k]] gives 255 - k, so k = 0 yields 255 and k = 10
        // yields 245. The loop stops at k = 253, so the smallest index a match can give is 2.
        if (F == false) {
            for (k = 0; k < 254; k++) {
                if ((float) temp <= table[k] && (float) temp > table[k + 1]) {
                    index = 255 - k;
                    break;
                }
            }
        } else {
            // F true: temp in [table[k + 1], table[k]) gives k itself, from 0 to 253; the open and
            // closed ends are the reverse of the F false branch.
            for (k = 0; k < 254; k++) {
                if ( (float)temp < table[k] && (float)temp >= table[k + 1]) {
                    index = k;
                    break;
                }
            }

        }

        // Without a match the result stays 255, the same value a match at k = 0 gives on the F
        // false side.
        return index;
    }

    /**
     * Converts typed speed to km/h only when the mph preference is set; the result is rounded to
     * an int.
     */
    public int milesToKm(int milage) {
        if (useMph == true)
            return Math.round(milage * mph_to_kmh_conv);
        else
            return milage;
    }

    /**
     * Reloads every curve from the database, then saves the RPM, SPD, INJ, ECT and OILP spinner
     * positions through AppKeys, replacing any position whose curve is missing with 0. It also
     * refreshes the curve fields, which the apply listener relies on, because it calls this method
     * before it picks the AB or TT curve.
     */
    void saveChannelSelection() {

        // database
        DatabaseHelper.init(context, "myDatabase.db", null, 82);

        DatabaseHelper db = DatabaseHelper.getInstance();

        List<CurveInfo> databaseData = db.getCurves();

        abData = CurveInfo.find(abKey,"TDV_AB",   databaseData, context);
        ttData = CurveInfo.find(ttKey,"TDV_TT",   databaseData, context);
        vf1Data = CurveInfo.find(vf1Key,"TDV_VF1",databaseData, context);

        vf2Data = CurveInfo.find(vf2Key,"TDV_VF2",databaseData, context);
        tcData = CurveInfo.find(tcKey,"TDV_TC",   databaseData, context);
        tsData = CurveInfo.find(tsKey,"TDV_TS",   databaseData, context);
        vf22Data= CurveInfo.find(vf22Key,"TDV_VF22", databaseData, context);
        tc2Data = CurveInfo.find(tc2Key,"TDV_TC2",   databaseData, context);
        ts2Data = CurveInfo.find(ts2Key,"TDV_TS2",  databaseData, context);


        // Each array is indexed by spinner position and follows the list order built in onCreate;
        // the constant true entries are sources that need no curve.
        final boolean[] availableChRPM = {
                (true)          ,			// OBD1 data
                (vf2Data != null)  , 	// VF2
                (tcData != null)   , 	// TC
                (tsData != null)	,	// TS
                (vf22Data != null) ,	// VF2(2)
                (tc2Data != null)  , 	// TC(2)
                (ts2Data != null) 		// TS(2)
        };

        // GPS at index 4 needs no curve and is always available, like OBD1 at index 0.
        final boolean[] availableChSPD = {
                (true)        ,		// OBD1 data
                (vf2Data != null)  , 	// VF2
                (tcData != null)   , 	// TC
                (tsData != null)	,	// TS
                true 				// GPS data
        };

        final boolean[] availableChECT = {
                (true)          ,			// OBD1 data
                (abData != null)   , 	// AB
                (ttData != null) 		//TT
        };

        final boolean[] availableChOIL = {
                (true)          ,			// none
                (abData != null)   ,	// AB
                (vf1Data != null)  , 	// VF1
                (vf2Data != null)  , 	// VF2
                (tcData != null)   , 	// TC
                (tsData != null)	,	// TS
                (ttData != null) 		//TT
        };

        // INJ uses the RPM list, so it shares the same array rather than a copy.
        final boolean[] availableChINJ = availableChRPM; // same as RPM


        // GET SELECTED INDEXES
        final Spinner spinRPM  = (Spinner) findViewById(R.id.spinRPM);
        int selectedChannelRPM =  spinRPM.getSelectedItemPosition();
        final Spinner spinINJ  = (Spinner) findViewById(R.id.spinINJ);
        int selectedChannelINJ =  spinINJ.getSelectedItemPosition();
        final Spinner spinSPD  = (Spinner) findViewById(R.id.spinSPD);
        int selectedChannelSPD =  spinSPD.getSelectedItemPosition();
        final Spinner spinECT  = (Spinner) findViewById(R.id.spinECT);
        int selectedChannelECT =  spinECT.getSelectedItemPosition();
        final Spinner spinOILP = (Spinner) findViewById(R.id.spinOILP);
        int selectedChannelOILP =  spinOILP.getSelectedItemPosition();

        // Example: RPM at 2 (TC) with no TC curve is saved as 0 (OBD1 data); the spinner itself is
        // not moved.
        int rpmSelected = availableChRPM[selectedChannelRPM] ? selectedChannelRPM : 0;
        int injSelected = availableChINJ[selectedChannelINJ] ? selectedChannelINJ : 0;
        int spdSelected = availableChSPD[selectedChannelSPD] ? selectedChannelSPD : 0;
        int ectSelected = availableChECT[selectedChannelECT] ? selectedChannelECT : 0;
        int oilpSelected = availableChOIL[selectedChannelOILP] ? selectedChannelOILP : 0;

        // Only the five channel fields are assigned before save is called.
        final AppKeys channelCfg= new AppKeys();

        channelCfg.rpmChannel = rpmSelected;
        channelCfg.spdChannel = spdSelected;
        channelCfg.injChannel = injSelected;
        channelCfg.ectChannel = ectSelected;
        channelCfg.oilChannel = oilpSelected ;
        channelCfg.save(context);

    }
}
