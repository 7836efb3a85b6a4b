/*
 * Robolectric tests of the fan controller screen against a DeviceStandIn device. Setup registers a
 * device with a known configuration, connects, checks that the splash screen opens the fan screen,
 * and waits until the device's values fill the form. Each test then edits fields, toggles or
 * spinners, clicks a button, and checks the device state or the latest toast, using waitFor where
 * the result arrives later.
 */
package solralio.toyobd1;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import solralio.toyobd1.UI.DeviceFeature_FanControler;
import solralio.toyobd1.stubs.DeviceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solralio.toyobd1.TestRig.*;

/** The other version's fan-controller screen at the fan controller's place. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceStandIn.class)
public class FanScreenTest {
    TOYOBD1Activity main;
    DeviceStandIn.Device device;
    Activity fan;
    Intent opened;

    @Before
    public void openOnConnection() throws Exception {
        main = startMain(2);
        Activity splash = Robolectric.buildActivity(SplashScreen2k15.class).setup().get();
        device = DeviceStandIn.register(ADDRESS, 3);
        // Starting with 0x40 set lets the OBD toggle test see the bit cleared.
        device.eepromWord = 0x40;
        device.settings = new int[]{0xF0, 0xE8, 0, 20, 80, 0xC0};
        connect(main, 3);
        opened = shadowOf(splash).getNextStartedActivity();
        // The connection must open the fan screen itself; its intent is kept so the screen can be
        // rebuilt later.
        assertEquals(DeviceFeature_FanControler.class.getName(), opened.getComponent().getClassName());
        fan = Robolectric.buildActivity(DeviceFeature_FanControler.class, opened).setup().get();
        // 110 in the ON field shows that the device configuration has reached the form.
        waitFor(() -> "110".equals(text(R.id.editTextFanON)));
    }

    @After
    public void tearDown() {
        // Stops the main screen's service after each test.
        service(main).stop();
    }

    String text(int id) {
        return ((EditText) fan.findViewById(id)).getText().toString();
    }

    void click(int id) {
        fan.findViewById(id).performClick();
    }

    @Test
    public void appliedThresholdsFlagsAndChannelsComeBackFromTheDevice() throws Exception {
        ((EditText) fan.findViewById(R.id.editTextFanON)).setText("100");
        ((CheckBox) fan.findViewById(R.id.checkBoxSevereFault)).setChecked(true);
        ((EditText) fan.findViewById(R.id.editTextAudioAlarm)).setText("95");
        click(R.id.buttonApplySettings);
        // Both the threshold byte and the 0x400 EEPROM bit must land before the form is checked.
        waitFor(() -> device.settings[0] == 238 && (device.eepromWord & 0x400) != 0);
        // The screen asks for the configuration again after applying, so the field shows the
        // device's value, 103, not the typed 100.
        waitFor(() -> "103".equals(text(R.id.editTextFanON)));
        assertEquals(95, prefs().getInt("ECT_AUDIO_ALARM", 0));
        assertTrue(device.alarmTemp > 0);
    }

    @Test
    public void eachToggleFrequencyAndPanicChangesTheDevice() throws Exception {
        int[][] toggles = {{R.id.toggleFan, 1}, {R.id.toggleWrn, 0x20}};
        for (int[] t : toggles) {
            click(t[0]);
            // t is the loop variable, so each lambda polls its own bit.
            waitFor(() -> (device.ramWord & t[1]) != 0);
        }
        int[][] flags = {{R.id.toggleTSFREQ, 0x800}, {R.id.toggleTCFREQ, 0x100}, {R.id.toggleVF2FREQ, 0x80}};
        for (int[] t : flags) {
            click(t[0]);
            waitFor(() -> (device.eepromWord & t[1]) != 0);
        }
        click(R.id.toggleOBD);
        // Setup set 0x40, so this toggle must clear it.
        waitFor(() -> (device.eepromWord & 0x40) == 0);
        click(R.id.panicButton);
        waitFor(() -> device.panic);
    }

    @Test
    public void invalidEntriesAreRefusedAsTheScreenRefusesThem() throws Exception {
        ((EditText) fan.findViewById(R.id.editTextFanON)).setText("");
        click(R.id.buttonApplySettings);
        // Each refused apply shows one toast.
        assertEquals("Unable to parse the ON temperature.", ShadowToast.getTextOfLatestToast());
        ((EditText) fan.findViewById(R.id.editTextFanON)).setText("80");
        click(R.id.buttonApplySettings);
        // An ON value that is not above the OFF value is refused.
        assertEquals("Fan ON temp must be higher than Fan OFF temp", ShadowToast.getTextOfLatestToast());
        ((EditText) fan.findViewById(R.id.editTextFanON)).setText("110");
        // Fields that only the preemptive rules look at must still hold a number.
        ((CheckBox) fan.findViewById(R.id.checkBoxPreemptive)).setChecked(false);
        int[] fields = {R.id.editTextAudioAlarm, R.id.editTextLowSpeed};
        String[] refusals = {"Unable to parse the audio alarm temperature.", "Unable to parse the low speed treshold."};
        for (int i = 0; i < 2; i++) {
            EditText field = fan.findViewById(fields[i]);
            // The old value is put back after each case, so only one field is empty at a time.
            String kept = field.getText().toString();
            field.setText("");
            click(R.id.buttonApplySettings);
            assertEquals(refusals[i], ShadowToast.getTextOfLatestToast());
            field.setText(kept);
        }
        // RPM, SPD and INJ may share OBD1 data (0) only.
        int[][] clashes = {{2, 0, 2}, {2, 2, 0}, {0, 1, 1}};
        for (int[] c : clashes) {
            ((Spinner) fan.findViewById(R.id.spinRPM)).setSelection(c[0]);
            ((Spinner) fan.findViewById(R.id.spinSPD)).setSelection(c[1]);
            ((Spinner) fan.findViewById(R.id.spinINJ)).setSelection(c[2]);
            // Resetting first makes the latest toast come from this click alone.
            ShadowToast.reset();
            click(R.id.buttonApplySettings);
            // String.valueOf turns a missing toast into "null", so the check fails instead of
            // throwing.
            assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("there is a conflict with the RPM"));
        }
        idle();
        // The first setting still holds its setup value, so none of the refused applies reached
        // the device.
        assertEquals(0xF0, device.settings[0]);
    }

    @Test
    public void mphSpeedsKeepTheirValueThroughAnApply() throws Exception {
        prefs().edit().putBoolean("spdMPH", true).commit();
        // The screen is rebuilt from the same intent so that it reads the mph preference.
        fan = Robolectric.buildActivity(DeviceFeature_FanControler.class, opened).setup().get();
        // 80 km/h shows as 50 mph; 60 mph goes out as 97 km/h and comes back as 60.
        waitFor(() -> "50".equals(text(R.id.editTextHighSpeed)));
        ((EditText) fan.findViewById(R.id.editTextHighSpeed)).setText("60");
        click(R.id.buttonApplySettings);
        waitFor(() -> device.settings[4] == 97);
        // The field returns to 60 only after the device's reply has been read back.
        waitFor(() -> "60".equals(text(R.id.editTextHighSpeed)));
    }

    @Test
    public void badPasswordReplyShowsItsError() throws Exception {
        // Setting a different password on the device makes it refuse the apply.
        device.password = new int[]{'o', 't', 'h', 'e', 'r'};
        click(R.id.buttonApplySettings);
        waitFor(() -> "Error while applying settings, bad password sent from phone.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
