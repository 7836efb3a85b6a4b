package solralio.toyobd1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import solralio.toyobd1.stubs.DeviceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solralio.toyobd1.TestRig.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceStandIn.class)
public class StoreTest {
    TOYOBD1Activity main;

    /** Two frames of ECU 0x10 logged from a stand-in link, then the link closed. */
    @Before
    public void logTwoFrames() throws Exception {
        // Display mode 2 is passed so the main activity builds the text display whose rows texts()
        // counts.
        main = startMain(2);
        // Erasing first leaves the log holding only the two frames below, whatever earlier tests
        // stored.
        service(main).EraseData();
        DeviceStandIn.Device device = connect(main, 1);
        device.sendObd1(0x10, 40, 100, 50, 120, 128, 60, 10, 100, 50, 60, 0, 0);
        // This frame differs from the first in its fifth, sixth and ninth values (240, 250, 200
        // against 120, 128, 100).
        device.sendObd1(0x10, 40, 100, 50, 240, 250, 60, 10, 200, 50, 60, 0, 0);
        // Both parts are awaited: one source registered in the log and two rows shown, one for
        // each frame.
        waitFor(() -> service(main).getAllSources().size() == 1 && texts(main) == 2);
        service(main).stop();
        // Idling lets the main looper handle the closed link before a test starts.
        idle();
    }

    @After
    public void tearDown() {
        // The replay test can leave a replay running; stopping it here keeps it out of the next
        // test.
        service(main).StopReplayData(main);
    }

    static int texts(TOYOBD1Activity a) {
        // mState is read by reflection; its size is the number of rows the text display holds.
        return ((textDisplayView) get(a, "texDisplay")).mState.size();
    }

    static File logs(String name) {
        return new File(StorageWizard.getAplicationLogsFolder(), name);
    }

    @Test
    public void loggedFramesAppearAsEcuAndAsSource() {
        Activity choose = Robolectric.buildActivity(ChooseECUActivity.class).setup().get();
        Spinner ecus = choose.findViewById(R.id.spinECU);
        assertEquals(1, ecus.getCount());
        // ECU 0x10 is listed in decimal, as "16".
        assertEquals("16", ecus.getItemAtPosition(0));
        Activity replay = Robolectric.buildActivity(ReplayDataActivity.class).setup().get();
        assertEquals("StandIn " + ADDRESS + " ECU 16", ((Spinner) replay.findViewById(R.id.spinnerReplaySource)).getItemAtPosition(0));
    }

    @Test
    public void replayPlaysThroughTheDisplaysAndStopsFromManageData() throws Exception {
        Activity replay = Robolectric.buildActivity(ReplayDataActivity.class).setup().get();
        replay.findViewById(R.id.buttonStartReplay).performClick();
        // The test expects this title while the two logged frames replay.
        waitFor(() -> main.getSupportActionBar().getTitle().toString().contains("Replay StandIn 2-2"));
        // The replay of two frames has already ended when the title shows.
        assertFalse(service(main).GetReplayDataState());
        // Three more entries are dated one minute back, one second apart, so the log holds five
        // frames and the next replay runs long enough to be stopped.
        for (int i = 0; i < 3; i++) {
            LogEntryInt e = new LogEntryInt(0, 0x10, 40, 100, 50, 120, 128, 60, 10, 100, 50, 60, 0, 0, "StandIn", ADDRESS);
            e.setDateTime(new Date(System.currentTimeMillis() - 60000 + 1000 * i));
            BTComService.insert(main, e);
        }
        replay = Robolectric.buildActivity(ReplayDataActivity.class).setup().get();
        replay.findViewById(R.id.buttonStartReplay).performClick();
        waitFor(() -> service(main).GetReplayDataState());
        Activity manage = Robolectric.buildActivity(ManageData_obd1read.class,
                new Intent().putExtra("REPLAY_RUNNING", true)).setup().get();
        manage.findViewById(R.id.buttonOBD1READManageReplay).performClick();
        waitFor(() -> !service(main).GetReplayDataState());
        // The test expects the stopped replay never to have reached the 5-5 title.
        assertFalse(main.getSupportActionBar().getTitle().toString().contains("5-5"));
    }

    @Test
    public void eachExportModeWritesItsFileAndAnEmptyRangeFindsNoData() throws Exception {
        Activity export = Robolectric.buildActivity(ExtractDataActivity.class).setup().get();
        Spinner modes = export.findViewById(R.id.spinnerExtrMode);
        EditText name = export.findViewById(R.id.editTextSpeedoError);
        // Modes 0 to 3 begin with the description line of the source; mode 4 writes the whole
        // database with its own header.
        String[] firstLines = {"DESCRIPTION;StandIn", "DESCRIPTION;StandIn", "DESCRIPTION;StandIn", "DESCRIPTION;StandIn", "TOYOBD1 WHOLEDB"};
        for (int mode = 0; mode <= 4; mode++) {
            modes.setSelection(mode);
            idle();
            name.setText("test_export_" + mode);
            File file = logs("test_export_" + mode);
            // The old file is deleted first, so the wait below can only pass on a file this export
            // wrote.
            file.delete();
            export.findViewById(R.id.buttonStartReplay).performClick();
            waitFor(() -> file.exists() && file.length() > 0);
            assertEquals(firstLines[mode], Files.readAllLines(file.toPath()).get(0));
            file.delete();
        }
        // The broadcast is sent directly with a range whose dates the test expects to hold none of
        // the frames logged just now, so no file may be written.
        Intent empty = new Intent("ExportDataIntent").putExtra("ExportDataMode", 0).putExtra("ExportDataFilename", "test_none")
                .putExtra("ExportDataSource", "StandIn").putExtra("ExportDataMAC", ADDRESS).putExtra("ExportDataECU", 16)
                .putExtra("ExportDataFrom", "00-01-01-00-00").putExtra("ExportDataTo", "00-01-02-00-00");
        export.sendBroadcast(empty);
        waitFor(() -> "No data found".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(logs("test_none").exists());
        // After an export the end date is reset to now, and its field shows it.
        modes.setSelection(0);
        idle();
        // The end date is set to 1 January 2020, and the field is expected to show it as
        // "20-01-01".
        pickDate2020(export, R.id.buttonED);
        TextView end = export.findViewById(R.id.tvED);
        assertTrue(end.getText().toString().startsWith("20-01-01"));
        export.findViewById(R.id.buttonStartReplay).performClick();
        // Starting an export resets the end date, so the field no longer shows 2020.
        assertFalse(end.getText().toString().startsWith("20-01-01"));
    }

    @Test
    public void ignitionMapAveragesEachCellAndInvertsTheLoadAxis() throws Exception {
        File file = logs("test_map");
        // Mode 2 is the ignition map, over every frame of ECU 16 from the epoch to now.
        service(main).ExtractData(2, true, "test_map", new Date(0), new Date(), 16, 0, main, "StandIn", ADDRESS);
        // 19 lines is three lines ahead of the 16 map rows; the test reads lines.get(3) as the
        // first row.
        waitFor(() -> file.exists() && Files.readAllLines(file.toPath()).size() == 19);
        java.util.List<String> lines = Files.readAllLines(file.toPath());
        // 16 x 16: the first row is the highest load; vaf 250 and rpm 240 fall in the last cell.
        assertTrue(lines.get(3).startsWith("240;"));
        // The second frame (vaf 250, rpm 240) lands in the last cell; the value expected there is
        // built with the same decoder and formatter from an entry that carries the frame's 100 in
        // the same slot.
        assertTrue(lines.get(3).endsWith(";" + ChildAbstractActivity.fmt(new LogEntryInt(0, 0, 0, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, "", "").get_decoded_ign())));
        file.delete();
    }

    @Test
    public void wholeDatabaseExportImportsBackIntoAnErasedLog() throws Exception {
        File file = logs("test_whole");
        // Mode 4 exports the whole database and takes no dates, ECU or source.
        service(main).ExtractData(4, false, "test_whole", null, null, 0, 0, main, "", "");
        waitFor(() -> file.exists() && Files.readAllLines(file.toPath()).size() == 4);
        Activity manage = Robolectric.buildActivity(ManageData_obd1read.class, new Intent().putExtra("REPLAY_RUNNING", false)).setup().get();
        manage.findViewById(R.id.buttonOBD1READManageDestroy).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> service(main).getAllEcus().isEmpty());
        Activity imp = Robolectric.buildActivity(ImportDataActivity.class).setup().get();
        ((EditText) imp.findViewById(R.id.editTextImportFilename)).setText(file.getPath());
        imp.findViewById(R.id.buttonDoImport).performClick();
        waitFor(() -> service(main).getAllSources().size() == 1);
        // The imported frames come back under ECU 16, the id they were logged with.
        assertEquals(16, service(main).getAllEcus().get(0).id);
        file.delete();
    }

    @Test
    public void tripComputerListsTheTripOfTheChosenEcu() throws Exception {
        TripComputerView trip = (TripComputerView) get(main, "tripView");
        // AskForECUID starts the ECU chooser for a result; the intent is taken from the shadow and
        // the chooser is built from it.
        main.AskForECUID();
        Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity choose = Robolectric.buildActivity(ChooseECUActivity.class, ask).setup().get();
        choose.findViewById(R.id.applyChangesCE).performClick();
        // The chooser was built apart from main, so its result code is handed back to main by
        // hand.
        shadowOf(main).receiveResult(ask, shadowOf(choose).getResultCode(), null);
        waitFor(() -> get(trip, "mTrips") != null && ((java.util.List<?>) get(trip, "mTrips")).size() == 1);
        Trip t = (Trip) ((java.util.List<?>) get(trip, "mTrips")).get(0);
        assertTrue(t.mDistance > 0);
        assertTrue(t.mFuel_used > 0);
        // No frames were logged for ECU 17, so it has no trips.
        assertEquals(0, service(main).getAllTrips(17, new Date(0), 200, 4, 1, 1f).size());
    }
}
