package solralio.toyobd1;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import solralio.toyobd1.UI.AlarmConfig;
import solralio.toyobd1.UI.AppConfiguration;
import solralio.toyobd1.UI.Cfg_obd1read;
import solralio.toyobd1.UI.GearSetConfig;
import solralio.toyobd1.UI.UnitConfiguration;
import solralio.toyobd1.stubs.DeviceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solralio.toyobd1.TestRig.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceStandIn.class)
public class SettingsTest {

    /**
     * setup() runs the activity through create, start and resume, so its fields already hold the
     * stored values when it is returned.
     */
    static <T extends Activity> T open(Class<T> cls) {
        return Robolectric.buildActivity(cls).setup().get();
    }

    /**
     * Every screen here saves when it is left, so asserting that it is finishing also shows that
     * it accepted its values; a screen that refuses an input stays open and fails this check.
     */
    static void back(Activity a) {
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void hubOpensTheFullerRootScreensAndTheFourNewOnes() {
        Cfg_obd1read hub = open(Cfg_obd1read.class);
        // The two arrays are parallel: the button at index i must start the screen at index i.
        int[] buttons = {R.id.buttonOBD1READDisplaySettings, R.id.buttonOBD1READEngineSpecs, R.id.buttonOBD1READAlarms,
                R.id.buttonGearSet, R.id.buttonUnit, R.id.buttonAppSetting};
        Class<?>[] screens = {DisplayConfiguration.class, EngineSpecConfig.class, AlarmConfig.class, GearSetConfig.class,
                UnitConfiguration.class, AppConfiguration.class};
        for (int i = 0; i < buttons.length; i++) {
            hub.findViewById(buttons[i]).performClick();
            // getNextStartedActivity takes the intent off the queue, so each click is checked
            // against only the activity it started.
            assertEquals(screens[i].getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void alarmIsShownInFahrenheitCappedAt120CAndSoundsAboveIt() throws Exception {
        // The alarm is stored as 100 °C while the unit is Fahrenheit, so the screen must convert
        // it for display: 100 * 9 / 5 + 32 = 212.
        prefs().edit().putBoolean("fahrenheit", true).putInt("ECT_AUDIO_ALARM", 100).commit();
        AlarmConfig alarm = open(AlarmConfig.class);
        EditText field = alarm.findViewById(R.id.editTextAudioAlarm);
        assertEquals("212", field.getText().toString());
        // 300 °F is about 149 °C, above the 120 °C cap, so the test expects 120 to be stored once
        // the screen is left.
        field.setText("300");
        back(alarm);
        assertEquals(120, prefs().getInt("ECT_AUDIO_ALARM", 0));
        // The alarm is reset to 60 °C in Celsius before the live check.
        prefs().edit().putBoolean("fahrenheit", false).putInt("ECT_AUDIO_ALARM", 60).commit();
        TOYOBD1Activity main = startMain(0);
        DeviceStandIn.Device device = connect(main, 1);
        // This frame differs from the one in the units test only in its seventh value (0xF0
        // against 60), which the test expects to set off the audio alarm.
        device.sendObd1(0x10, 40, 100, 50, 120, 128, 0xF0, 10, 100, 50, 60, 0, 0);
        // playingNow is private, so it is read by reflection until it turns true.
        waitFor(() -> (Boolean) get(main, "playingNow"));
        service(main).stop();
    }

    @Test
    public void gearSettingsSurviveARestartAndResetRestoresDefaults() {
        GearSetConfig gear = open(GearSetConfig.class);
        ((EditText) gear.findViewById(R.id.editMaxGear)).setText("6");
        back(gear);
        // A fresh instance proves that the value came back from storage and not from the old
        // screen.
        gear = open(GearSetConfig.class);
        assertEquals("6", ((EditText) gear.findViewById(R.id.editMaxGear)).getText().toString());
        // Reset is checked on the same screen without leaving it; the test expects 5 as the
        // default.
        gear.findViewById(R.id.buttonReset).performClick();
        assertEquals("5", ((EditText) gear.findViewById(R.id.editMaxGear)).getText().toString());
    }

    @Test
    public void unitsChangeWhatTheDisplaysShow() throws Exception {
        UnitConfiguration units = open(UnitConfiguration.class);
        ((CheckBox) units.findViewById(R.id.checkMPH)).setChecked(true);
        ((Spinner) units.findViewById(R.id.spinnerFuelMode)).setSelection(1);
        back(units);
        TOYOBD1Activity main = startMain(0);
        DeviceStandIn.Device device = connect(main, 1);
        device.sendObd1(0x10, 40, 100, 50, 120, 128, 60, 10, 100, 50, 60, 0, 0);
        // The wait is on the unit label because the displays change only after the frame has been
        // decoded.
        waitFor(() -> main.getString(R.string.main_mph_unit).equals(((TextView) main.findViewById(R.id.tvSPDUNIT)).getText().toString()));
        // The test expects 62 for this frame once MPH is chosen.
        assertEquals("62", ((TextView) main.findViewById(R.id.tvSPD)).getText().toString());
        assertEquals(main.getString(R.string.main_l100km_unit), ((TextView) main.findViewById(R.id.tvMPGUNIT)).getText().toString());
        service(main).stop();
    }

    @Test
    public void appSettingsTakeEffectInTheMainActivity() throws Exception {
        AppConfiguration app = open(AppConfiguration.class);
        ((CheckBox) app.findViewById(R.id.checkBoxFullScreen)).setChecked(false);
        ((CheckBox) app.findViewById(R.id.checkHeartbeat)).setChecked(true);
        ((CheckBox) app.findViewById(R.id.checkAutoConnect)).setChecked(true);
        back(app);
        TOYOBD1Activity main = startMain(0);
        // Only the fullscreen bit is tested, so other window flags do not matter.
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertTrue((Boolean) get(main, "useHeartbeat"));
        assertTrue((Boolean) get(main, "connectionAtStartup"));
        // The toast is the sign that auto-connect started a connection when the activity opened.
        assertTrue(ShadowToast.showedToast("Connecting..."));
    }

    static void pickEngine(Activity screen, int position) {
        ((Spinner) screen.findViewById(R.id.spinEngine)).setSelection(position);
        // Spinner selection callbacks run on the main looper, so idling lets the screen react
        // before it is saved or left.
        idle();
    }

    @Test
    public void anEnginePresetComesBackAfterASaveOnBothEngineScreens() {
        // 3S-GE ST182 (position 8) once shared its id with 7M-GE; 5A-FE (3) with 3RZ-FE on the UI screen.
        EngineSpecConfig root = open(EngineSpecConfig.class);
        pickEngine(root, 8);
        root.findViewById(R.id.saveChangesEC).performClick();
        // Reopening the screen proves that the spinner position is restored from what was saved.
        assertEquals(8, ((Spinner) open(EngineSpecConfig.class).findViewById(R.id.spinEngine)).getSelectedItemPosition());
        for (int position : new int[]{8, 3}) {
            // This variant has no save button in use (see the last test), so leaving the screen is
            // what saves it.
            Activity ui = open(solralio.toyobd1.UI.EngineSpecConfig.class);
            pickEngine(ui, position);
            back(ui);
            assertEquals(position, ((Spinner) open(solralio.toyobd1.UI.EngineSpecConfig.class).findViewById(R.id.spinEngine)).getSelectedItemPosition());
        }
    }

    @Test
    public void aFieldThatHoldsNoNumberIsRefusedAndTheScreenStaysOpen() {
        DisplayConfiguration display = open(DisplayConfiguration.class);
        ((EditText) display.findViewById(R.id.editTextAudioAlarm)).setText("");
        ((CheckBox) display.findViewById(R.id.checkFaren)).setChecked(true);
        ((EditText) display.findViewById(R.id.editTextSpeedoError)).setText("");
        display.findViewById(R.id.saveChangesDC).performClick();
        Activity engine = open(EngineSpecConfig.class);
        ((EditText) engine.findViewById(R.id.editCyl)).setText("");
        engine.findViewById(R.id.saveChangesEC).performClick();
        Activity gear = open(GearSetConfig.class);
        ((EditText) gear.findViewById(R.id.editMaxGear)).setText("");
        // onBackPressed is called directly rather than through back(), since back() would fail on
        // a screen that stays open.
        gear.onBackPressed();
        for (Activity a : new Activity[]{display, engine, gear}) assertFalse(a.isFinishing());
        // Only the latest toast can be read, so the count below shows that each of the three
        // screens showed one.
        assertEquals(gear.getString(R.string.error_not_a_number), ShadowToast.getTextOfLatestToast());
        assertEquals(3, ShadowToast.shownToastCount());
    }

    @Test
    public void aDisplayPresetShowsTheStoredAlarmAfterAnUnsavedUnitChange() {
        // Alarm 100 °C is stored in Celsius, so the screen opens showing 100.
        prefs().edit().putBoolean("fahrenheit", false).putInt("ECT_AUDIO_ALARM", 100).commit();
        DisplayConfiguration display = open(DisplayConfiguration.class);
        EditText alarm = display.findViewById(R.id.editTextAudioAlarm);
        ((CheckBox) display.findViewById(R.id.checkFaren)).setChecked(true);
        // Ticking Fahrenheit converts the shown value without saving it.
        assertEquals("212", alarm.getText().toString());
        ((Spinner) display.findViewById(R.id.spinnerMode)).setSelection(2);
        // Choosing preset 2 reloads from storage, so the unsaved Fahrenheit change is dropped: the
        // field goes back to 100 and the box is cleared.
        idle();
        assertEquals("100", alarm.getText().toString());
        assertFalse(((CheckBox) display.findViewById(R.id.checkFaren)).isChecked());
    }

    @Test
    public void otherVersionsDisplayAndEngineScreensSaveWhatTheMainActivityReads() throws Exception {
        Activity display = open(solralio.toyobd1.UI.DisplayConfiguration.class);
        // The graph box shows on this variant of the display screen.
        assertEquals(View.VISIBLE, display.findViewById(R.id.checkGRAPH).getVisibility());
        ((CheckBox) display.findViewById(R.id.checkINJ)).setChecked(false);
        back(display);
        Activity engine = open(solralio.toyobd1.UI.EngineSpecConfig.class);
        assertEquals(View.GONE, engine.findViewById(R.id.saveChangesEC).getVisibility());
        ((EditText) engine.findViewById(R.id.editCyl)).setText("6");
        back(engine);
        TOYOBD1Activity main = startMain(0);
        // The injector row is hidden because its box was cleared, which shows that the main
        // activity reads what this variant saved.
        assertEquals(View.GONE, main.findViewById(R.id.tableRowINJ).getVisibility());
        assertEquals(6, (int) (Integer) get(main, "injectorCount"));
    }
}
