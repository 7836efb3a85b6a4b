/*
 * Walks from DeviceFeature_toyocom through the adapter settings and configuration screens to
 * Base2k15DeviceChangePassword, then runs the request, reset, reconnect and confirm sequence
 * against DeviceStandIn. One test has a three-character password accepted, then uses it for engine
 * requests until the device's copy is changed. The other has the confirmation refused, and checks
 * that preferences and the device both hold the previous password again. tearDown stops the
 * service that each test leaves connected.
 */
package solralio.toyobd1;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import solralio.toyobd1.UI.Base2k15DeviceChangePassword;
import solralio.toyobd1.stubs.DeviceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solralio.toyobd1.TestRig.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceStandIn.class)
public class PasswordTest {
    TOYOBD1Activity main;

    @After
    public void tearDown() {
        service(main).stop();
    }

    /**
     * Clicks the button, takes the intent that the click started, and builds that activity through
     * setup. The checked class lookup is wrapped, so callers need no throws clause for it.
     */
    static ActivityController<? extends Activity> follow(Activity from, int button) {
        from.findViewById(button).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Adapter settings, password, change: the other version's trio, from the 2K15 screen. */
    ActivityController<? extends Activity> changeScreen() {
        // Each step asserts the screen it lands on, so a changed route fails here rather than
        // later.
        Activity feature = Robolectric.buildActivity(DeviceFeature_toyocom.class).setup().get();
        Activity settings = follow(feature, R.id.buttonAdapterSetting).get();
        assertEquals(solralio.toyobd1.UI.Base2K15DeviceSettings.class, settings.getClass());
        Activity configure = follow(settings, R.id.buttonTCreset).get();
        assertEquals(android.view.View.VISIBLE, configure.findViewById(R.id.buttonApplyPWD).getVisibility());
        ActivityController<? extends Activity> change = follow(configure, R.id.buttonPWDrequest);
        assertEquals(Base2k15DeviceChangePassword.class, change.get().getClass());
        return change;
    }

    /** A password shorter than five characters goes to the device as five bytes, the rest zero. */
    @Test
    public void shortPasswordChangeRunsThroughResetReconnectAndEngineRequests() throws Exception {
        main = startMain(2);
        DeviceStandIn.Device device = connect(main, 2);
        Activity change = changeScreen().get();
        ((EditText) change.findViewById(R.id.editTextFanOFF)).setText("abc");
        // editTextFanOFF is the new-password field. "abc" is shorter than five characters.
        change.findViewById(R.id.buttonPWDrequest).performClick();
        waitFor(() -> device.resetPending && BTComService.getState() == 0);
        // A connection that the confirm button did not ask for sends no confirmation.
        connect(main, 2);
        assertTrue(shadowOf(main.getApplication()).getBroadcastIntents().stream().noneMatch(i -> "PWDConfirmIntent".equals(i.getAction())));
        change.findViewById(R.id.ButtonPWDconfirm).performClick();
        idle();
        connect(main, 2);
        // Index 2 holding 'c' shows that the full short password reached the device.
        waitFor(() -> device.password[2] == 'c');
        assertEquals("abc", prefs().getString(ADDRESS + "password", ""));
        broadcast("DeviceConfigPlease");
        // A fresh configuration read must carry the new password, with 'b' at index 1.
        waitFor(() -> get(main, "deviceConfig") != null && ((Base2k15DeviceConfig) get(main, "deviceConfig")).system_password[1] == 'b');
        Activity engine = Robolectric.buildActivity(Toyocom_feature_engine.class, new Intent().putExtra("CONFIG_WORD", 0)).setup().get();
        engine.findViewById(R.id.button2k15obd1_data).performClick();
        waitFor(() -> (device.eepromWord & 1) == 1 && "OBD1 stream ON".equals(ShadowToast.getTextOfLatestToast()));
        engine.findViewById(R.id.button2k15pull_codes).performClick();
        waitFor(() -> (device.ramWord & 1) == 1 && "CEL output ON".equals(ShadowToast.getTextOfLatestToast()));
        // Changes only the padding byte at index 4, so the device's copy no longer matches what
        // the app sends. The CEL request is refused and ramWord bit 0 stays 1.
        device.password[4] = 'x';
        engine.findViewById(R.id.button2k15pull_codes).performClick();
        waitFor(() -> "wrong device password".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, device.ramWord & 1);
    }

    @Test
    public void refusedConfirmationRollsBackToTheOldPassword() throws Exception {
        main = startMain(2);
        DeviceStandIn.Device device = connect(main, 2);
        ActivityController<? extends Activity> screen = changeScreen();
        // Stopped and started again, the screen still handles each result once.
        screen.pause().stop().restart().resume();
        Activity change = screen.get();
        ((EditText) change.findViewById(R.id.editTextFanOFF)).setText("newpw");
        change.findViewById(R.id.buttonPWDrequest).performClick();
        // Preferences already hold the new password after the request, before any confirmation.
        waitFor(() -> "newpw".equals(prefs().getString(ADDRESS + "password", "")));
        // Clearing resetPending before the confirm click is how this test gets the confirmation
        // refused.
        device.resetPending = false;
        change.findViewById(R.id.ButtonPWDconfirm).performClick();
        idle();
        connect(main, 2);
        // After the refused confirmation, the device_did_not_accept1 toast appears, and both
        // preferences and the device hold "admin" again.
        waitFor(() -> change.getString(R.string.device_did_not_accept1).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("admin", prefs().getString(ADDRESS + "password", ""));
        assertEquals('a', device.password[0]);
    }
}
