package solralio.toyobd1;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import solralio.toyobd1.stubs.DeviceStandIn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the tests: the main activity, a stand-in device behind the licence check. */
public class TestRig {
    public static final String ADDRESS = "00:11:22:33:44:55";

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    public static android.content.SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE.
        return app().getSharedPreferences("TOYOBD1", 0);
    }

    /** The launcher activity with Bluetooth on, in the given display mode. */
    public static TOYOBD1Activity startMain(int displayMode) {
        // Static state is reset here so one test's devices and flags do not carry into the next.
        DeviceStandIn.clear();
        SplashScreen2k15.active = false;
        Base2K15DeviceFeature.active = false;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("02:00:00:00:00:00");
        // Written before the activity is built, so its creation already reads this display mode
        // and device.
        prefs().edit().putInt("DisplayModeUsed", displayMode).putString("device_MAC", ADDRESS).commit();
        TOYOBD1Activity a = Robolectric.buildActivity(TOYOBD1Activity.class).setup().get();
        // Runs tasks the activity posted while starting up.
        idle();
        try {
            // UpdateLayout is private, so it is called by reflection; its checked exceptions are
            // rethrown unchecked.
            call(a, "UpdateLayout");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return a;
    }

    public static BTComService service(TOYOBD1Activity a) {
        return (BTComService) get(a, "mBTService");
    }

    /** Connects the stand-in of this type, starting behind the licence check. */
    public static DeviceStandIn.Device connect(TOYOBD1Activity a, int type) throws Exception {
        // Registration must come before the socket is made, since the shadow looks the device up
        // at that moment and gives an unregistered address no playing thread.
        DeviceStandIn.Device device = DeviceStandIn.register(ADDRESS, type);
        BluetoothDevice bt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        ((DeviceStandIn) Shadow.extract(bt)).setName("StandIn");
        BluetoothSocket socket = bt.createRfcommSocketToServiceRecord(BTComService.SPP_UUID);
        socket.connect();
        // The connected socket goes straight to the service; the frames of the returned device
        // then reach the app.
        service(a).connected(socket, bt, type);
        idle();
        return device;
    }

    /** Picks 1 January 2020 through the date and time dialogs that the button opens. */
    public static void pickDate2020(android.app.Activity screen, int button) {
        screen.findViewById(button).performClick();
        android.app.DatePickerDialog date = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from 0, so 0 is January.
        date.updateDate(2020, 0, 1);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ((android.app.TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    public static void broadcast(String action) {
        app().sendBroadcast(new Intent(action));
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (5 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            if (condition.call()) return;
            Thread.sleep(10);
        }
        // The last check runs once more so a failure carries this message.
        assertTrue("condition not reached", condition.call());
    }

    public static Object get(Object o, String name) {
        try {
            // Superclasses are searched as well, so inherited private fields are found; a name in
            // the most-derived class wins.
            for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.getName().equals(name)) {
                        f.setAccessible(true);
                        return f.get(o);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        // Reached only when no class in the chain declares the field.
        throw new IllegalArgumentException(name);
    }

    public static Object call(Object o, String name) throws Exception {
        // getDeclaredMethod finds only no-argument methods declared on the object's own class, not
        // inherited ones.
        Method m = o.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(o);
    }
}
