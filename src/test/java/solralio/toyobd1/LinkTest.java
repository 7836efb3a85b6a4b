/*
 * Drives TOYOBD1Activity against the DeviceStandIn Bluetooth shadow and checks the results through
 * views, preferences, toasts and fields of the DeviceStandIn.Device. The cases cover connection,
 * frame delivery to the displays, engine toggles, passwords, fan control, analog curves, receiver
 * registration and tile layout. TestRig helpers do the shared work: they start the activity, open
 * a link of a given integer kind, send broadcasts, read or call private members by name, and poll
 * with waitFor until a condition holds. Tests that need a link follow the same order: start,
 * connect, then send frames or open feature screens while that link is up. Each test stores its
 * activity in main so that tearDown can stop the service it left running.
 */
package solralio.toyobd1;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import solralio.toyobd1.stubs.DeviceStandIn;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solralio.toyobd1.TestRig.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceStandIn.class)
public class LinkTest {
    /**
     * Kept as a field rather than a local so that tearDown can reach it, even when an assertion
     * fails partway through a test.
     */
    TOYOBD1Activity main;

    @After
    public void tearDown() {
        // Both checks are needed because a test can fail before startMain returns, or before any
        // service exists. Stopping the service keeps a link opened here from carrying into the
        // next test.
        if (main != null && service(main) != null) service(main).stop();
    }

    @Test
    public void connectPleaseRefusesUnlicensedThenFramesReachEveryDisplay() throws Exception {
        main = startMain(0);
        DeviceStandIn.register(ADDRESS, 1);
        // The address is registered with the device shadow, but this request must end in an
        // "Unknown device" toast and leave the service state at 0, so no link comes from this
        // path.
        broadcast("Connect_please");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Unknown device"));
        assertEquals(0, BTComService.getState());

        // connect opens the link directly. The state 3 and thread type 1 asserted below are the
        // values this test ties to a live link of kind 1.
        DeviceStandIn.Device device = connect(main, 1);
        assertEquals(3, BTComService.getState());
        assertEquals(1, service(main).getConnectedThreadType());
        assertTrue(main.getSupportActionBar().getTitle().toString().contains("connected to StandIn"));
        // One frame fills the RPM view. The loop below then sends the same frame again for each
        // display mode from 1 to 3, so each mode's view receives data after the layout is rebuilt.
        device.sendObd1(0x10, 40, 100, 50, 120, 128, 60, 10, 100, 50, 60, 0x01, 0x10);
        waitFor(() -> "3000".equals(((TextView) main.findViewById(R.id.tvRPM)).getText().toString()));
        for (int mode = 1; mode <= 3; mode++) {
            // commit() writes the mode synchronously, so the preference is already stored when
            // UpdateLayout is invoked on the next line.
            prefs().edit().putInt("DisplayModeUsed", mode).commit();
            call(main, "UpdateLayout");
            device.sendObd1(0x10, 40, 100, 50, 120, 128, 60, 10, 100, 50, 60, 0x01, 0x10);
            // Runs idle after each frame, so that frame is handled before the next mode switch.
            idle();
        }
        GraphView graph = (GraphView) get(main, "graphView");
        textDisplayView text = (textDisplayView) get(main, "texDisplay");
        TripComputerView trip = (TripComputerView) get(main, "tripView");
        // The trip view starts separately from frame handling, so the test waits for it instead of
        // asserting at once.
        waitFor(() -> trip.isStarted());
        // Four frames were sent in total, one before the loop and three inside it. Both views must
        // hold four states, so every frame reached them whichever mode was active.
        assertEquals(4, graph.mState.size());
        assertEquals(4, text.mState.size());
    }

    @Test
    public void knockFramesDrawTheirOwnTraceInTheScope() throws Exception {
        main = startMain(2);
        DeviceStandIn.Device device = connect(main, 2);
        KSView scope = ((textDisplayView) get(main, "texDisplay")).genPurposeScope;
        // Gives the scope a fixed 320 by 110 size, so the drawn heights are measured against a
        // real, nonzero area.
        scope.layout(0, 0, 320, 110);
        device.sendKnock(100, 1000, 100, 1000);
        waitFor(() -> scope.mState.size() > 0);
        KSData first = scope.mState.get(0);
        List<Float> firstTrace = trace(scope);
        device.sendKnock(10000, 20000, 10000, 20000);
        // Waits on identity: a new frame must put a different KSData object at index 0, not just
        // change the first one.
        waitFor(() -> scope.mState.get(0) != first);
        // The second knock's values are a hundred times larger, so at least one line end must
        // move.
        assertNotEquals(firstTrace, trace(scope));
    }

    /** The heights of the scope's drawn line ends. */
    static List<Float> trace(KSView scope) {
        // A Canvas with no bitmap serves as a recorder. Only drawLine is overridden, so the list
        // holds each line's end height in draw order, and list equality compares the same lines.
        List<Float> ys = new ArrayList<Float>();
        scope.draw(new Canvas() {
            @Override
            public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
                ys.add(y1);
            }
        });
        return ys;
    }

    @Test
    public void toyocomEngineScreenTogglesObd1AndCel() throws Exception {
        main = startMain(2);
        DeviceStandIn.Device device = connect(main, 2);
        // The configuration must be in the activity before the engine screen opens, so the test
        // waits for deviceConfig first.
        broadcast("DeviceConfigPlease");
        waitFor(() -> get(main, "deviceConfig") != null);
        Activity engine = Robolectric.buildActivity(Toyocom_feature_engine.class,
                new android.content.Intent().putExtra("CONFIG_WORD", 0)).setup().get();
        // The button toggles bit 0. The first click sets it in the device's eepromWord and makes
        // the screen's eepromBooleanStates 1; the second click clears the device bit again.
        engine.findViewById(R.id.button2k15obd1_data).performClick();
        waitFor(() -> (device.eepromWord & 1) == 1 && "OBD1 stream ON".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> (Integer) get(engine, "eepromBooleanStates") == 1);
        engine.findViewById(R.id.button2k15obd1_data).performClick();
        waitFor(() -> (device.eepromWord & 1) == 0);
        // The pull-codes button works on the device's ramWord, not its eepromWord.
        engine.findViewById(R.id.button2k15pull_codes).performClick();
        waitFor(() -> (device.ramWord & 1) == 1 && "CEL output ON".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void wrongPasswordIsRefusedByTheDevice() throws Exception {
        main = startMain(2);
        DeviceStandIn.Device device = connect(main, 2);
        // The device now holds five characters that differ from what the app sends, so the request
        // is refused and eepromWord bit 0 stays 0.
        device.password = new int[]{'o', 't', 'h', 'e', 'r'};
        broadcast("DeviceConfigPlease");
        waitFor(() -> get(main, "deviceConfig") != null);
        Activity engine = Robolectric.buildActivity(Toyocom_feature_engine.class,
                new android.content.Intent().putExtra("CONFIG_WORD", 0)).setup().get();
        engine.findViewById(R.id.button2k15obd1_data).performClick();
        waitFor(() -> "wrong device password".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, device.eepromWord & 1);
    }

    @Test
    public void fanControllerLoadsAppliesReadsBackAndTogglesFan() throws Exception {
        // Set before startMain, so the fan screen shows speeds in mph from the start.
        prefs().edit().putBoolean("spdMPH", true).commit();
        main = startMain(2);
        DeviceStandIn.Device device = connect(main, 3);
        // Index 3 (32) is the low speed checked below. The array is set before the fan screen is
        // built, so the values it loads are these.
        device.settings = new int[]{0x50, 0x40, 10, 32, 80, 0x30};
        Activity fan = Robolectric.buildActivity(DeviceFeature_FanControler.class).setup().get();
        EditText low = fan.findViewById(R.id.editTextLowSpeed);
        // 32 km/h shows as 20 mph; 30 mph goes out as 48 km/h and comes back as 30.
        waitFor(() -> "20".equals(low.getText().toString()));
        EditText warm = fan.findViewById(R.id.editTextWarmed);
        String warmed = warm.getText().toString();
        // An empty field must be refused with error_not_a_number. Putting the old text back
        // afterwards lets the second apply pass the check.
        warm.setText("");
        fan.findViewById(R.id.buttonApplySettings).performClick();
        assertEquals(fan.getString(R.string.error_not_a_number), ShadowToast.getTextOfLatestToast());
        warm.setText(warmed);
        low.setText("30");
        fan.findViewById(R.id.buttonApplySettings).performClick();
        waitFor(() -> device.settings[3] == 48);
        waitFor(() -> "30".equals(low.getText().toString()));
        // The fan toggle sets bit 0 of the device's ramWord.
        fan.findViewById(R.id.toggleFan).performClick();
        waitFor(() -> (device.ramWord & 1) == 1);
    }

    @Test
    public void fanThatShouldRunButDoesNotSoundsTheAlarm() throws Exception {
        main = startMain(2);
        DeviceStandIn.Device device = connect(main, 3);
        // The order matters: fanState is awaited at 2 first, and only then is a frame sent that
        // must start the alarm, with soundPool set and playingNow true.
        device.sendFan(0, 1);
        waitFor(() -> (Integer) get(main, "fanState") == 2);
        device.sendObd1(0x10, 40, 100, 50, 120, 128, 60, 10, 100, 50, 60, 0, 0);
        waitFor(() -> MainActivity.soundPool != null && (Boolean) get(main, "playingNow"));
    }

    @Test
    public void changePasswordResetsAcrossReconnectAndStoresTheNewPassword() throws Exception {
        main = startMain(2);
        DeviceStandIn.Device device = connect(main, 2);
        Activity change = Robolectric.buildActivity(ChangePassword.class).setup().get();
        // The store button starts hidden, and editTextFanOFF is the new-password field on this
        // screen.
        assertEquals(android.view.View.GONE, change.findViewById(R.id.buttonStorePSWD).getVisibility());
        ((EditText) change.findViewById(R.id.editTextFanOFF)).setText("abcde");
        change.findViewById(R.id.buttonPWDrequest).performClick();
        // The request must leave the device pending a reset and the service disconnected, with
        // state 0.
        waitFor(() -> device.resetPending && BTComService.getState() == 0);
        // A connection that the confirm button did not ask for sends no confirmation.
        connect(main, 2);
        assertTrue(shadowOf(main.getApplication()).getBroadcastIntents().stream().noneMatch(i -> "PWDConfirmIntent".equals(i.getAction())));
        // The unrequested reconnect must leave the confirm button usable.
        assertTrue(change.findViewById(R.id.ButtonPWDconfirm).isEnabled());
        change.findViewById(R.id.ButtonPWDconfirm).performClick();
        idle();
        // The connection that follows the confirm click must store the new password, both in
        // preferences under ADDRESS plus "password" and in the device's five-character array.
        connect(main, 2);
        waitFor(() -> "abcde".equals(prefs().getString(ADDRESS + "password", "")));
        assertEquals('e', device.password[4]);
    }

    @Test
    public void analogValuesShowThroughTheirCurveInTheOldTextDisplay() throws Exception {
        main = startMain(0);
        // Two curves, each a straight line from raw 0 to 1023: the first runs from 0 to 10 bar and
        // the second from 0 to 100 kPa.
        java.io.File xml = new java.io.File(app().getFilesDir(), "an0.xml");
        java.nio.file.Files.write(xml.toPath(), ("<curves><curve><unit>bar</unit><desc>Oil</desc>"
                + "<point><index>0</index><x>0</x><y>0</y></point><point><index>1</index><x>1023</x><y>10</y></point>"
                + "</curve><curve><unit>kPa</unit><desc>Boost</desc>"
                + "<point><index>0</index><x>0</x><y>0</y></point><point><index>1</index><x>1023</x><y>100</y></point>"
                + "</curve></curves>").getBytes());
        // The curves load only for a licensed 2K15 address; begin behind that check.
        java.util.List<Curve> curves = new DomCurveParser(xml.getPath()).parse();
        // Sets an0_curve and an1_curve by reflection, in file order.
        for (int i = 0; i < 2; i++) {
            java.lang.reflect.Field f = TOYOBD1Activity.class.getDeclaredField("an" + i + "_curve");
            f.setAccessible(true);
            f.set(main, curves.get(i));
        }
        DeviceStandIn.Device device = connect(main, 2);
        device.sendAnalog(512, 512, 0, 0, 0, 0, 0, 0);
        waitFor(() -> "Oil".equals(((TextView) main.findViewById(R.id.tvAN0Desc)).getText().toString()));
        assertEquals("bar", ((TextView) main.findViewById(R.id.tvAN0UNIT)).getText().toString());
        // Each curve keeps its own points, and every input goes through its curve.
        assertEquals("Boost", ((TextView) main.findViewById(R.id.tvAN1Desc)).getText().toString());
        // Raw 512 on the Boost curve gives 512 * 100 / 1023 ≈ 50.05. The expected text goes
        // through the same fmt as the view, so the test does not depend on the number format.
        assertEquals(ChildAbstractActivity.fmt(512 * 100 / 1023f), ((TextView) main.findViewById(R.id.tvAN1)).getText().toString());
    }

    @Test
    public void eachEcuFamilySetsItsEngineWhenItsEcuConnects() throws Exception {
        // The stored cylinder preset is 6. Frames with ECU byte 0xC1 and then 0x61 must set
        // injectorCount to 4 and then 8, replacing the preset each time.
        prefs().edit().putInt(EngineSpecConfig.CYL_PRESET, 6).commit();
        main = startMain(0);
        DeviceStandIn.Device device = connect(main, 1);
        device.sendObd1(0xC1, 40, 100, 50, 120, 128, 60, 10, 100, 50, 60, 0, 0);
        waitFor(() -> (Integer) get(main, "injectorCount") == 4);
        device.sendObd1(0x61, 40, 100, 50, 120, 128, 60, 10, 100, 50, 60, 0, 0);
        waitFor(() -> (Integer) get(main, "injectorCount") == 8);
    }

    @Test
    public void mainRegistersItsReceiversOnceForThisAppAndReleasesThemWithoutBluetooth() {
        org.robolectric.android.controller.ActivityController<TOYOBD1Activity> c =
                Robolectric.buildActivity(TOYOBD1Activity.class).setup();
        // A full pause, stop, restart and resume cycle. It must leave exactly one registration of
        // the receiver, and that registration must be marked RECEIVER_NOT_EXPORTED.
        c.pause().stop().restart().resume();
        Object requests = get(c.get(), "OBD1READ2K15rcvr");
        List<org.robolectric.shadows.ShadowApplication.Wrapper> registered = new ArrayList<>();
        for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(c.get().getApplication()).getRegisteredReceivers())
            if (w.broadcastReceiver == requests) registered.add(w);
        assertEquals(1, registered.size());
        assertEquals(android.content.Context.RECEIVER_NOT_EXPORTED, registered.get(0).flags);
        c.pause().stop().destroy();
        // With Bluetooth reported unsupported, a fresh activity must still be created and
        // destroyed without throwing.
        org.robolectric.shadows.ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Robolectric.buildActivity(TOYOBD1Activity.class).create().destroy();
    }

    @Test
    public void narrowTilesSizeTheirCaptionFromTheWidthAndAFullScreenTileHidesTheScope() throws Exception {
        main = startMain(2);
        DeviceStandIn.Device device = connect(main, 1);
        device.sendObd1(0x10, 40, 100, 50, 120, 128, 60, 10, 100, 50, 60, 0, 0);
        textDisplayView text = (textDisplayView) get(main, "texDisplay");
        // Button 8 is the tile whose caption "RPM" is measured below.
        CustomImageButton rpm = text.findButton(8);
        waitFor(() -> text.mState.size() > 0);
        text.onDraw(new Canvas());
        // A tall, narrow tile of 100 by 300. The caption's text size is expected to be 12 for this
        // width.
        rpm.layout(0, 0, 100, 300);
        java.util.Map<String, Float> sizes = new java.util.HashMap<>();
        // Records the paint's text size for each string drawn, keyed by the text.
        rpm.draw(new Canvas() {
            @Override
            public void drawText(String t, float x, float y, Paint paint) {
                sizes.put(t, paint.getTextSize());
            }
        });
        assertEquals(12f, sizes.get("RPM"), 0.01f);

        // In a 480 by 800 layout, the scope is shown alongside the tiles.
        text.onLayout(true, 0, 0, 480, 800);
        assertEquals(android.view.View.VISIBLE, text.genPurposeScope.getVisibility());
        // A down and an up at (5,5), 10 ms apart, make a tap on the tile. After the next layout,
        // tile 2048 and the scope must both be gone.
        rpm.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        rpm.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        text.onLayout(true, 0, 0, 480, 800);
        assertEquals(android.view.View.GONE, text.findButton(2048).getVisibility());
        assertEquals(android.view.View.GONE, text.genPurposeScope.getVisibility());
    }
}
