/*
 * Checks screen behavior that does not depend on a frame stream: the device listing and the splash
 * screen's handling of the chosen device, menus that react to a connection only while shown, and
 * the import path picker. device() creates adapter devices and names them through the
 * DeviceStandIn shadow. Each test builds its activities with Robolectric and drives them through
 * clicks, broadcasts and returned results.
 */
package solralio.toyobd1;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import solralio.toyobd1.UI.DeviceListActivity;
import solralio.toyobd1.stubs.DeviceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solralio.toyobd1.TestRig.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceStandIn.class)
public class ScreensTest {

    /**
     * Sets the name through the shadow taken from the device returned by getRemoteDevice.
     */
    static BluetoothDevice device(String address, String name) {
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ((DeviceStandIn) Shadow.extract(d)).setName(name);
        return d;
    }

    @Test
    public void deviceListListsPairedDevicesAndTheSplashClearsAnUnlicensedChoice() throws Exception {
        startMain(2);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The set is built from Zeta and then Alpha, yet the list must show Alpha first.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(device("00:00:00:00:00:02", "Zeta"),
                device("00:00:00:00:00:01", "Alpha"))));
        Activity splash = Robolectric.buildActivity(SplashScreen2k15.class).setup().get();
        splash.findViewById(R.id.button2k15BTSetting).performClick();
        Intent listIntent = shadowOf(splash).getNextStartedActivityForResult().intent;
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, listIntent).setup().get();
        ListView paired = list.findViewById(R.id.paired_devices);
        assertEquals(2, paired.getAdapter().getCount());
        // The address has no license stored, so the label marks it "(unknown device)".
        assertEquals("Alpha (unknown device)\n00:00:00:00:00:01", paired.getAdapter().getItem(0));

        // The found device is broadcast while scanning. Once discovery finishes, the new-devices
        // list is expected to hold only the none_found entry.
        list.findViewById(R.id.button_scan).performClick();
        assertEquals(list.getString(R.string.scanning), list.getTitle().toString());
        list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device("00:00:00:00:00:03", "Other")));
        list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        ListView found = list.findViewById(R.id.new_devices);
        assertEquals(1, found.getAdapter().getCount());
        assertEquals(list.getString(R.string.none_found), found.getAdapter().getItem(0));

        paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
        assertEquals("00:00:00:00:00:01", shadowOf(list).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
        // The listing's result goes back to the splash screen. The choice is unlicensed, so the
        // splash screen clears the device text, disables the feature button and stores an empty
        // device_MAC.
        shadowOf(splash).receiveResult(listIntent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        assertEquals("", ((TextView) splash.findViewById(R.id.textView2k15device)).getText().toString());
        assertFalse(splash.findViewById(R.id.button2k15DeviceFeature).isEnabled());
        assertEquals("", prefs().getString("device_MAC", "?"));
    }

    @Test
    public void menusActOnAConnectionOnceAndOnlyWhileShown() throws Exception {
        TOYOBD1Activity main = startMain(2);
        ActivityController<SplashScreen2k15> menu = Robolectric.buildActivity(SplashScreen2k15.class).setup();
        // The menu goes through a full stop and resume cycle, while home stays stopped.
        menu.pause().stop().restart().resume();
        ActivityController<solralio.toyobd1.UI.SplashScreen2k15> home =
                Robolectric.buildActivity(solralio.toyobd1.UI.SplashScreen2k15.class, new Intent()).setup();
        home.pause().stop();
        shadowOf(menu.get()).clearNextStartedActivities();
        // A link of kind 3 must make the shown menu start the fan controller screen exactly once.
        // The stopped home screen must not start anything or finish.
        connect(main, 3);
        assertEquals(solralio.toyobd1.UI.DeviceFeature_FanControler.class.getName(),
                shadowOf(menu.get()).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(menu.get()).getNextStartedActivity());
        assertFalse(home.get().isFinishing());
        service(main).stop();
    }

    @Test
    public void importPathButtonPicksAFileFromTheLogsFolder() throws Exception {
        File folder = new File(StorageWizard.getAplicationLogsFolder(), "picker");
        // The "or" checks let the test pass when the folder or file is still there from an earlier
        // run.
        assertTrue(folder.mkdirs() || folder.isDirectory());
        File file = new File(folder, "backup.csv");
        assertTrue(file.createNewFile() || file.isFile());
        // The import path starts at the logs folder, the parent of picker.
        Activity imp = Robolectric.buildActivity(ImportDataActivity.class).setup().get();
        ((EditText) imp.findViewById(R.id.editTextImportFilename)).setText(folder.getParent());
        imp.findViewById(R.id.buttonPath).performClick();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The first item is "..", for moving up a folder. Folders are listed with a trailing
        // slash, and choosing one opens a new dialog for its contents.
        assertEquals("..", dialog.getItems()[0].toString());
        dialog.clickOnItem(Arrays.asList(dialog.getItems()).indexOf("picker/"));
        dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        dialog.clickOnItem(Arrays.asList(dialog.getItems()).indexOf("backup.csv"));
        assertEquals(file.getAbsolutePath(), ((EditText) imp.findViewById(R.id.editTextImportFilename)).getText().toString());
        file.delete();
        folder.delete();
    }
}
