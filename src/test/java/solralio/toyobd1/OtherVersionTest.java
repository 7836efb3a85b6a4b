/*
 * Opens the screens in solralio.toyobd1.UI directly with Robolectric and follows their buttons
 * from screen to screen. The screens covered are home, device listing, code glossary, data
 * management with export, replay and import, and the ECU and curve choosers. Before each test, one
 * frame from ECU 0x20 is logged through a link and the link is stopped, so each test starts with
 * exactly one stored source. After each test, any replay is stopped. next builds whichever
 * activity the previous screen last started.
 */
package solralio.toyobd1;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import solralio.toyobd1.UI.ChooseCurve;
import solralio.toyobd1.UI.CodeGlossary;
import solralio.toyobd1.UI.DeviceListActivity;
import solralio.toyobd1.UI.ManageData_obd1read;
import solralio.toyobd1.stubs.DeviceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solralio.toyobd1.TestRig.*;

/** The other version's home, glossary and data screens, started directly. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceStandIn.class)
public class OtherVersionTest {
    TOYOBD1Activity main;

    @Before
    public void logAFrame() throws Exception {
        main = startMain(2);
        // The data is erased first, so the size check below counts only this test's frame.
        service(main).EraseData();
        DeviceStandIn.Device device = connect(main, 1);
        device.sendObd1(0x20, 40, 100, 50, 120, 128, 60, 10, 100, 50, 60, 0, 0);
        waitFor(() -> service(main).getAllSources().size() == 1);
        // The link is stopped and the looper drained, so no connection is live while the screens
        // run.
        service(main).stop();
        idle();
    }

    @After
    public void tearDown() {
        service(main).StopReplayData(main);
    }

    static Activity next(Activity from) throws Exception {
        // getNextStartedActivity takes the intent out of the queue, so each call to next needs a
        // new start before it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    @Test
    public void homeScreenShowsVersionConnectsAndOpensListingAndCodeGlossary() throws Exception {
        // No licensed device is stored, so nothing is there to connect to: the main screen stays out of it.
        main.unregisterReceiver((android.content.BroadcastReceiver) get(main, "OBD1READ2K15rcvr"));
        Activity home = Robolectric.buildActivity(solralio.toyobd1.UI.SplashScreen2k15.class, new Intent()).setup().get();
        assertEquals("1.0", ((TextView) home.findViewById(R.id.textView2k15Version)).getText().toString());
        home.findViewById(R.id.buttonConnect).performClick();
        // The Connect button must produce a Connect_please broadcast as the latest intent.
        assertEquals("Connect_please", shadowOf(main.getApplication()).getBroadcastIntents().get(shadowOf(main.getApplication()).getBroadcastIntents().size() - 1).getAction());
        assertEquals(android.view.View.VISIBLE, home.findViewById(R.id.button2k15BTListing).getVisibility());
        home.findViewById(R.id.button2k15BTListing).performClick();
        assertTrue(next(home) instanceof DeviceListActivity);
        assertEquals(android.view.View.VISIBLE, home.findViewById(R.id.buttonCode).getVisibility());
        home.findViewById(R.id.buttonCode).performClick();
        assertTrue(next(home) instanceof CodeGlossary);
    }

    @Test
    public void manageDataOpensReplayImportAndExportThatServeTheSameReceiver() throws Exception {
        Activity manage = Robolectric.buildActivity(ManageData_obd1read.class, new Intent().putExtra("REPLAY_RUNNING", false)).setup().get();
        manage.findViewById(R.id.buttonOBD1READManageExport).performClick();
        // On the export screen, editTextSpeedoError holds the output file name.
        Activity export = next(manage);
        ((EditText) export.findViewById(R.id.editTextSpeedoError)).setText("test_ui_export");
        File file = new File(StorageWizard.getAplicationLogsFolder(), "test_ui_export");
        export.findViewById(R.id.buttonStartReplay).performClick();
        // The export is expected to write four lines, with DESCRIPTION;StandIn first.
        waitFor(() -> file.exists() && Files.readAllLines(file.toPath()).size() == 4);
        assertEquals("DESCRIPTION;StandIn", Files.readAllLines(file.toPath()).get(0));
        file.delete();
        // After an export the end date is reset to now, and its field shows it.
        pickDate2020(export, R.id.buttonED);
        // pickDate2020 sets the end date, so the field starts with "20-01-01" until the export
        // resets it.
        TextView end = export.findViewById(R.id.tvED);
        assertTrue(end.getText().toString().startsWith("20-01-01"));
        export.findViewById(R.id.buttonStartReplay).performClick();
        assertFalse(end.getText().toString().startsWith("20-01-01"));

        manage.findViewById(R.id.buttonOBD1READManageReplay).performClick();
        Activity replay = next(manage);
        // The label joins the device name, ADDRESS and the ECU in decimal: 0x20 is shown as 32.
        assertEquals("StandIn " + ADDRESS + " ECU 32", ((Spinner) replay.findViewById(R.id.spinnerReplaySource)).getItemAtPosition(0));
        replay.findViewById(R.id.buttonStartReplay).performClick();
        waitFor(() -> main.getSupportActionBar().getTitle().toString().contains("Replay StandIn 1-1"));

        File whole = new File(StorageWizard.getAplicationLogsFolder(), "test_ui_whole");
        // A whole-data extract of three lines is written, the data erased, and the file imported
        // again; one ECU must come back.
        service(main).ExtractData(4, false, "test_ui_whole", null, null, 0, 0, main, "", "");
        waitFor(() -> whole.exists() && Files.readAllLines(whole.toPath()).size() == 3);
        service(main).EraseData();
        manage.findViewById(R.id.buttonOBD1READManageImport).performClick();
        Activity imp = next(manage);
        ((EditText) imp.findViewById(R.id.editTextImportFilename)).setText(whole.getPath());
        imp.findViewById(R.id.buttonDoImport).performClick();
        waitFor(() -> service(main).getAllEcus().size() == 1);
        whole.delete();
    }

    @Test
    public void chooseEcuListsStoredEcusWithThePassedOnePreselected() {
        // Adds ECU 0x41 next to the logged 0x20, so the spinner holds two entries. The passed
        // ECUid, shown as 65 in decimal, must be the one selected.
        BTComService.insert(main, entry(0x41));
        Activity choose = Robolectric.buildActivity(solralio.toyobd1.UI.ChooseECUActivity.class,
                new Intent().putExtra("ECUid", 0x41)).setup().get();
        Spinner ecus = choose.findViewById(R.id.spinECU);
        assertEquals(2, ecus.getCount());
        assertEquals("65", ecus.getSelectedItem());
    }

    static LogEntryInt entry(int ecu) {
        LogEntryInt e = new LogEntryInt(0, ecu, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, "StandIn", ADDRESS);
        e.setDateTime(new java.util.Date());
        return e;
    }

    @Test
    public void chooseCurveImportsACurveFileIntoTheFanControllersCurveList() throws Exception {
        File xml = new File(app().getFilesDir(), "TDV_AB.xml");
        // One curve from raw 0 to 255, running from -40 to 150 C.
        Files.write(xml.toPath(), ("<curves><curve><unit>C</unit><desc>AB</desc><point><index>0</index><x>0</x><y>-40</y></point>"
                + "<point><index>1</index><x>255</x><y>150</y></point></curve></curves>").getBytes());
        ChooseCurve choose = Robolectric.buildActivity(ChooseCurve.class).setup().get();
        // The prefilled curve folder holds no curve: refused with a toast, nothing stored.
        choose.findViewById(R.id.buttonDoImport).performClick();
        assertEquals(choose.getString(R.string.import_xml_file_wrong), ShadowToast.getTextOfLatestToast());
        ((EditText) choose.findViewById(R.id.editTextImportFilename)).setText(xml.getPath());
        choose.findViewById(R.id.buttonDoImport).performClick();
        idle();
        // The curve is found under the file's base name. toRaw(150) inverts the top point and
        // gives raw 255.
        CurveInfo ab = CurveInfo.find("TDV_AB", "TDV_AB", DatabaseHelper.getInstance().getCurves(), main);
        assertEquals(255, ab.curves.get(0).toRaw(150));
    }
}
