/*
 * Lets the user pick a predefined engine from a spinner or enter custom values, shows those values
 * in spinners, text fields and checkboxes, and writes them to the SharedPreferences file named by
 * the app_name string. onCreate builds the engines table, fills the spinners and calls
 * loadSettings, which takes values from the chosen table entry or from stored preferences and
 * hands them to populateViews. Picking a non-Custom entry later reloads through the listener
 * attached in onStart. saveSettings reads the widgets back, packs seven checkboxes into one flags
 * int, and stores the engine id as 0 (Custom) once the values no longer match the chosen entry.
 * selectedEngineId is the state that ties loading to saving.
 */
package solralio.toyobd1.UI;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import keys.AppKeys;

import flags.ConfigFlags;

import solralio.toyobd1.R;
import solralio.toyobd1.ConfigMasks;
import solralio.toyobd1.PreferenceHelper;

public class EngineSpecConfig extends BaseConfigActivity {
    /**
     * Preference keys for the saved engine setup; loadSettings reads them and saveSettings writes
     * them under the same names. namePresetKey holds the free-text description, and
     * enginePresetKey holds an engine id, not a spinner position.
     */
    public static String enginePresetKey = "engine_preset";
    public static String meteringPresetKey = "metering_preset";
    public static String cylPresetKey = "cyl_preset";
    public static String injSizePresetKey = "inj_size_preset";
    public static String eventsPresetKey = "events_preset";
    public static String flagsPresetKey = "flags_preset";
    public static String tpsPresetKey = "tps_preset";
    public static String namePresetKey = "name_preset";
    public static String injPresetKey = "inj_preset";
    public static String distrOffsetKey = "distr_offset";

    /**
     * Fallbacks that loadSettings uses when a key has never been stored; defaultEngine is 0, so a
     * fresh install starts on the Custom entry.
     */
    public static int defaultEngine = 0;
    public static int defaultMetering = 0;
    public static int defaultCylinders = 4;
    public static int defaultInjSize = 155;
    public static int defaultEvents = 1;
    public static boolean defaultShowDetails = true;
    public static int defaultTps = 0;
    public static int defaultInj = 0;
    public static int defaultFlags = 0;
    public static int defaultDistrOffset = 0;

    /**
     * Id of the preset whose values were last loaded, with 0 meaning Custom. loadSettings sets it
     * from the table, saveSettings resets it to 0 when any compared value differs, and it is what
     * gets stored under enginePresetKey.
     */
    private int selectedEngineId = 0;
    /**
     * Built in onCreate; an index into this array equals the position in the engine spinner, which
     * is why index 0 and id 0 both mean Custom.
     */
    private ConfigMasks[] engines;
    /**
     * Because position 0 is skipped, choosing Custom keeps whatever the fields show, so the last
     * preset's values become the starting point for custom editing, and selectedEngineId keeps its
     * old value until saveSettings finds a difference.
     */
    private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
// load on change, if value is not Custom
            if (position != 0)
                loadSettings(position);
        }

        // Nothing to reset here; the fields keep their last values.
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Pushes one set of values into the widgets. The metering adapter is rebuilt on every call,
     * while the TPS and INJ spinners rely on adapters that onCreate set before its first
     * loadSettings call, so their setSelection calls have items to select.
     */
    private void populateViews(int meteringIndex, int cylinders, int size, int events, Boolean details, int tps, String description, int inj, int flags, int distrOffset) {
        // populate the metering spinner with its options
        String[] opts = ConfigMasks.meteringNames(context);
        Spinner spinMet = (Spinner) findViewById(R.id.spinMetering);
        Spinner spinTPS = (Spinner) findViewById(R.id.spinnerTPS);
        Spinner spinINJ = (Spinner) findViewById(R.id.spinnerINJ);

        ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, opts);
        spinMet.setAdapter(modeAdapter);

        // meteringIndex, tps and inj are spinner positions, so stored values must stay in the
        // ranges of the name arrays those spinners show.
        spinMet.setSelection(meteringIndex);
        spinTPS.setSelection(tps);
        spinINJ.setSelection(inj);

        EditText editCyl = (EditText) findViewById(R.id.editCyl);
        editCyl.setText(Integer.toString(cylinders));

        EditText editInj = (EditText) findViewById(R.id.editCC);
        editInj.setText(Integer.toString(size));

        EditText editEvent = (EditText) findViewById(R.id.editEvent);
        editEvent.setText(Integer.toString(events));

        CheckBox checkOXY2 = (CheckBox) findViewById(R.id.checkOXY2);
        checkOXY2.setChecked(details);

        EditText editDistrOffset = (EditText) findViewById(R.id.editDistrOffset);
        editDistrOffset.setText(Integer.toString(distrOffset));

        // bits from flags
        CheckBox checkBox = (CheckBox) findViewById(R.id.checkBoxCoolantInvert);
        // A box is ticked only when every bit of its mask is set in flags; for flags = acMask |
        // nswMask, the AC and NSW boxes are ticked and the other five are cleared. Bits outside
        // these seven masks are not shown anywhere.
        checkBox.setChecked((flags & ConfigMasks.coolantInvertMask) == ConfigMasks.coolantInvertMask);

        checkBox = (CheckBox) findViewById(R.id.checkBoxB112);
        checkBox.setChecked((flags & ConfigMasks.b112Mask) == ConfigMasks.b112Mask);

        checkBox = (CheckBox) findViewById(R.id.checkBoxB113);
        checkBox.setChecked((flags & ConfigMasks.b113Mask) == ConfigMasks.b113Mask);

        checkBox = (CheckBox) findViewById(R.id.checkBoxB117);
        checkBox.setChecked((flags & ConfigMasks.b117Mask) == ConfigMasks.b117Mask);

        checkBox = (CheckBox) findViewById(R.id.checkBoxAC);
        checkBox.setChecked((flags & ConfigMasks.acMask) == ConfigMasks.acMask);

        checkBox = (CheckBox) findViewById(R.id.checkBoxNSW);
        checkBox.setChecked((flags & ConfigMasks.nswMask) == ConfigMasks.nswMask);

        checkBox = (CheckBox) findViewById(R.id.checkBoxB126);
        checkBox.setChecked((flags & ConfigMasks.b126Mask) == ConfigMasks.b126Mask);


        // The description is shown unchanged for presets too, because loadSettings always reads it
        // from preferences.
        EditText editDescription = (EditText) findViewById(R.id.editTextDescription);
        editDescription.setText(description);
    }

    /**
     * Linear scan that returns the index of the last entry whose id matches, or 0 (Custom) when
     * none does. With this table, id 12 gives index 1 and an unknown id such as 40 gives 0, so an
     * unknown stored id falls back to Custom instead of failing.
     */
    private int findEngineIndex(int engineId) {
        int engineIndex = 0;
        for (int i = 0; i < engines.length; ++i)
            if (engines[i].getId() == engineId)
                engineIndex = i;
        return engineIndex;
    }

    /**
     * Chooses the value source by engineIndex: a non-zero index copies the table entry and records
     * its id, and index 0 reads each value from preferences with the class defaults as fallbacks.
     * In both branches the description and distributor offset come from preferences, so selecting
     * a preset never overwrites them.
     */
    private void loadSettings(int engineIndex) {
        SharedPreferences settings = getSharedPreferences(getString(R.string.app_name), 0);

        int meteringIndex;
        int cylinders;
        int size;
        int events;
        Boolean details;
        int tps;
        // Read before the branch because both paths use the stored description.
        String description = PreferenceHelper.getString(settings, namePresetKey, "");
        int inj;
        int flags;
        int distrOffset;

        if (engineIndex != 0) {
            // Recording the id here is what lets saveSettings later compare the edited fields
            // against this same entry.
            selectedEngineId = engines[engineIndex].getId();

            ConfigMasks engine = engines[engineIndex];

            // engine preset loaded from the list
            distrOffset = PreferenceHelper.getInt(settings, distrOffsetKey, defaultDistrOffset);
            meteringIndex = engine.getMetering();
            cylinders = engine.getCylinders();
            size = engine.getInjectorSize();
            events = engine.getEvents();
            details = engine.getDetails();
            tps = engine.getTps();
            inj = engine.getInj();
            flags = engine.getFlags();
        } else {
            // loading user preset
            meteringIndex = PreferenceHelper.getInt(settings, EngineSpecConfig.meteringPresetKey, EngineSpecConfig.defaultMetering);
            cylinders = PreferenceHelper.getInt(settings, EngineSpecConfig.cylPresetKey, EngineSpecConfig.defaultCylinders);
            size = PreferenceHelper.getInt(settings, EngineSpecConfig.injSizePresetKey, EngineSpecConfig.defaultInjSize);
            events = PreferenceHelper.getInt(settings, EngineSpecConfig.eventsPresetKey, EngineSpecConfig.defaultEvents);
            // The details flag lives under "SHOW_" plus the shared details key rather than a
            // preset key of this class; saveSettings writes the same key.
            details = PreferenceHelper.getBoolean(settings, "SHOW_" + AppKeys.detailsKey, EngineSpecConfig.defaultShowDetails);
            tps = PreferenceHelper.getInt(settings, EngineSpecConfig.tpsPresetKey, EngineSpecConfig.defaultTps);
            inj = PreferenceHelper.getInt(settings, EngineSpecConfig.injPresetKey, EngineSpecConfig.defaultInj);
            flags = PreferenceHelper.getInt(settings, EngineSpecConfig.flagsPresetKey, EngineSpecConfig.defaultFlags);
            distrOffset = PreferenceHelper.getInt(settings, distrOffsetKey, defaultDistrOffset);
        }

        // Both branches end in the same widget update, so the screen always reflects the source
        // chosen above.
        populateViews(meteringIndex, cylinders, size, events, details, tps, description, inj, flags, distrOffset);
    }

    @Override
    protected void saveSettings() {
        SharedPreferences settings = getSharedPreferences(getString(R.string.app_name), 0);
        SharedPreferences.Editor editor = settings.edit();
        Spinner spinMetering = (Spinner) findViewById(R.id.spinMetering);
        Spinner spinTPS = (Spinner) findViewById(R.id.spinnerTPS);
        Spinner spinINJ = (Spinner) findViewById(R.id.spinnerINJ);
        EditText editCyl = (EditText) findViewById(R.id.editCyl);
        EditText editInj = (EditText) findViewById(R.id.editCC);
        EditText editEvent = (EditText) findViewById(R.id.editEvent);
        EditText editDistrOffset = (EditText) findViewById(R.id.editDistrOffset);
        CheckBox checkOX2 = (CheckBox) findViewById(R.id.checkOXY2);
        EditText editDescription = (EditText) findViewById(R.id.editTextDescription);

        // Spinner positions are stored as-is; loadSettings feeds them straight back into
        // setSelection.
        int metering = spinMetering.getSelectedItemPosition();
        // Integer.valueOf throws NumberFormatException on empty or non-numeric text, and the four
        // parses run before any put, so a bad field stops the save with nothing written.
        int cyl = Integer.valueOf(editCyl.getText().toString());
        int size = Integer.valueOf(editInj.getText().toString());
        int events = Integer.valueOf(editEvent.getText().toString());
        int distrOffset = Integer.valueOf(editDistrOffset.getText().toString());
        // The offset is limited to the range -15..15: an entry of 20 is stored as 15 and -40 as
        // -15, but the text field itself is not updated.
        if (distrOffset < -15) distrOffset = -15;
        else if (distrOffset > 15) distrOffset = 15;

        int tps = spinTPS.getSelectedItemPosition();
        Boolean details = checkOX2.isChecked();
        String description = editDescription.getText().toString();
        int inj = spinINJ.getSelectedItemPosition();

        // Starts from 0 so an unticked box leaves its bit clear; ticking coolant invert and AC
        // gives coolantInvertMask | acMask. Bits outside the seven masks are never set here.
        int flags = 0;
        CheckBox box = (CheckBox) findViewById(R.id.checkBoxCoolantInvert);
        if (box.isChecked()) flags |= ConfigMasks.coolantInvertMask;

        box = (CheckBox) findViewById(R.id.checkBoxB112);
        if (box.isChecked()) flags |= ConfigMasks.b112Mask;

        box = (CheckBox) findViewById(R.id.checkBoxB113);
        if (box.isChecked()) flags |= ConfigMasks.b113Mask;

        box = (CheckBox) findViewById(R.id.checkBoxB117);
        if (box.isChecked()) flags |= ConfigMasks.b117Mask;

        box = (CheckBox) findViewById(R.id.checkBoxAC);
        if (box.isChecked()) flags |= ConfigMasks.acMask;

        box = (CheckBox) findViewById(R.id.checkBoxNSW);
        if (box.isChecked()) flags |= ConfigMasks.nswMask;

        box = (CheckBox) findViewById(R.id.checkBoxB126);
        if (box.isChecked()) flags |= ConfigMasks.b126Mask;

        // The offset is written whatever the preset decision below, and it is not part of that
        // comparison.
        PreferenceHelper.putInt(settings, editor, distrOffsetKey, distrOffset);

        // Only runs when a preset was loaded; a Custom setup stays at 0 and is never matched back
        // to a preset, even if its values equal one.
        if (selectedEngineId != 0) {
            // engine preset was loaded; fall back to custom if any value was changed
            int engineIndex = findEngineIndex(selectedEngineId);
            ConfigMasks engine = engines[engineIndex];
            // Any one of the eight values differing turns the saved setup into Custom; the
            // description and offset are left out, so editing only those keeps the preset id.
            if (metering != engine.getMetering() ||
                    cyl != engine.getCylinders() ||
                    size != engine.getInjectorSize() ||
                    events != engine.getEvents() ||
                    details != engine.getDetails() ||
                    tps != engine.getTps() ||
                    inj != engine.getInj() ||
                    flags != engine.getFlags())
                selectedEngineId = 0;
        }

        // The details flag is saved under two keys. The second constant belongs to a different
        // class in the solralio.toyobd1 package that shares this class's simple name, which is why
        // it is written fully qualified.
        PreferenceHelper.putBoolean(settings, editor, "SHOW_" + AppKeys.detailsKey, details);
        PreferenceHelper.putBoolean(settings, editor, solralio.toyobd1.EngineSpecConfig.OXDEUX_PRESET, details);

        // Whichever id survives the check above is stored, and onCreate uses it to restore the
        // spinner; the individual values are stored in either case, so a Custom restore reads back
        // what was shown here.
        PreferenceHelper.putInt(settings, editor, enginePresetKey, selectedEngineId);
        PreferenceHelper.putInt(settings, editor, meteringPresetKey, metering);
        PreferenceHelper.putInt(settings, editor, cylPresetKey, cyl);
        PreferenceHelper.putInt(settings, editor, injSizePresetKey, size);
        PreferenceHelper.putInt(settings, editor, eventsPresetKey, events);
        PreferenceHelper.putInt(settings, editor, tpsPresetKey, tps);
        PreferenceHelper.putString(settings, editor, namePresetKey, description);
        PreferenceHelper.putInt(settings, editor, injPresetKey, inj);
        PreferenceHelper.putInt(settings, editor, flagsPresetKey, flags);

        // commit writes synchronously; its boolean result is not checked.
        editor.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before populateViews runs, since the name helpers of ConfigMasks receive it.
        context = this;

        // Array order is the order shown in the engine spinner. The first entry must stay the
        // Custom one with id 0, because position 0 and id 0 are both treated as Custom in this
        // class. The first argument is the id saved in preferences, so changing an id changes
        // which entry an existing saved setting restores. Each id names one entry, the same
        // engine as in the root engine screen, which saves under the same key.
        this.engines = new ConfigMasks[]{
                new ConfigMasks(
                        0,
                        getString(R.string.enginespec_custom),
                        4,
                        0,
                        0,
                        1,
                        ConfigFlags.customDetails,
                        0,
                        0,
                        0
                ),
                new ConfigMasks(
                        12,
                        getString(R.string.enginespec_4efemt),
                        1,
                        4,
                        (225),
                        1,
                        ConfigFlags.presetDetails,
                        1,
                        0,
                        0
                ),
                new ConfigMasks(
                        22,
                        getString(R.string.enginespec_5efhe_el54),
                        1,
                        4,
                        (225),
                        1,
                        ConfigFlags.presetDetails,
                        0,
                        0,
                        0
                ),
                new ConfigMasks(
                        31,
                        getString(R.string.enginespec_5afeae100),
                        1,
                        4,
                        (176),
                        1,
                        ConfigFlags.presetDetails,
                        0,
                        0,
                        0
                ),
                new ConfigMasks(
                        6,
                        getString(R.string.enginespec_4afeae101),
                        1,
                        4,
                        (176),
                        1,
                        ConfigFlags.presetDetails,
                        0,
                        0,
                        0
                ),
                new ConfigMasks(
                        16,
                        getString(R.string.enginespec_7afeae101),
                        1,
                        4,
                        (192),
                        1,
                        ConfigFlags.presetDetails,
                        0,
                        0,
                        0
                ),
                new ConfigMasks(
                        15,
                        getString(R.string.enginespec_4agest),
                        0,
                        4,
                        (270),
                        1,
                        ConfigFlags.presetDetails,
                        0,
                        0,
                        0
                ),
                new ConfigMasks(
                        5,
                        getString(R.string.enginespec_4agebt),
                        1,
                        4,
                        (270),
                        1,
                        ConfigFlags.presetDetails,
                        0,
                        0,
                        0
                ),
                new ConfigMasks(
                        32,
                        getString(R.string.enginespec_3sgest182),
                        1,
                        4,
                        (330),
                        1,
                        ConfigFlags.presetDetails,
                        0,
                        0,
                        0
                ),
                new ConfigMasks(
                        11,
                        getString(R.string.enginespec_3sgest202),
                        1,
                        4,
                        (365),
                        1,
                        ConfigFlags.presetDetails,
                        0,
                        0,
                        0
                ),
                new ConfigMasks(
                        4,
                        getString(R.string.enginespec_5sfest184),
                        1,
                        4,
                        (213),
                        1,
                        ConfigFlags.presetDetails,
                        0,
                        0,
                        0
                ),
                new ConfigMasks(
                        18,
                        getString(R.string.enginespec_5sfest204),
                        1,
                        4,
                        (213),
                        1,
                        ConfigFlags.presetDetails,
                        0,
                        0,
                        0
                ),
                new ConfigMasks(
                        27,
                        getString(R.string.enginespec_3sferav4),
                        1,
                        4,
                        (250),
                        1,
                        ConfigFlags.presetDetails,
                        0,
                        0,
                        0
                ),
                new ConfigMasks(
                        28,
                        getString(R.string.enginespec_2tzfe_map),
                        1,
                        4,
                        (290),
                        1,
                        ConfigFlags.presetDetails,
                        0,
                        0,
                        0
                ),
                new ConfigMasks(
                        10,
                        getString(R.string.enginespec_3sgtest205),
                        6,
                        4,
                        (540),
                        1,
                        ConfigFlags.presetDetails,
                        0,
                        0,
                        0
                ),
                new ConfigMasks(
                        7,
                        getString(R.string.enginespec_4efteep82),
                        2,
                        4,
                        (295),
                        1,
                        ConfigFlags.presetDetails,
                        1,
                        0,
                        0
                ),
                new ConfigMasks(
                        17,
                        getString(R.string.enginespec_4efteep82AT),
                        2,
                        4,
                        (295),
                        1,
                        ConfigFlags.presetDetails,
                        0,
                        0,
                        0
                ),
                new ConfigMasks(
                        8,
                        getString(R.string.enginespec_1jzgte),
                        2,
                        6,
                        (370),
                        1,
                        ConfigFlags.presetDetails,
                        0,
                        0,
                        0
                ),
                new ConfigMasks(
                        9,
                        getString(R.string.enginespec_2jzgte),
                        2,
                        6,
                        (440),
                        1,
                        ConfigFlags.presetDetails,
                        0,
                        0,
                        0
                ),
                new ConfigMasks(
                        14,
                        getString(R.string.enginespec_22re),
                        0,
                        4,
                        (200),
                        1,
                        ConfigFlags.presetDetails,
                        0,
                        0,
                        0
                ),
                new ConfigMasks(
                        19,
                        getString(R.string.enginespec_2tzfe),
                        0,
                        4,
                        (290),
                        1,
                        ConfigFlags.presetDetails,
                        0,
                        0,
                        0
                ),
                new ConfigMasks(
                        2,
                        getString(R.string.enginespec_3sgtest185),
                        0,
                        4,
                        (440),
                        1,
                        ConfigFlags.presetDetails,
                        0,
                        0,
                        0
                ),
                new ConfigMasks(
                        26,
                        getString(R.string.enginespec_2vzfe),
                        0,
                        6,
                        (200),
                        1,
                        ConfigFlags.presetDetails,
                        0,
                        0,
                        0
                ),
                new ConfigMasks(
                        13,
                        getString(R.string.enginespec_3vze),
                        0,
                        6,
                        (200),
                        1,
                        ConfigFlags.customDetails,
                        0,
                        0,
                        0
                ),
                new ConfigMasks(
                        1,
                        getString(R.string.enginespec_3vzfe),
                        0,
                        6,
                        (245),
                        1,
                        ConfigFlags.customDetails,
                        0,
                        0,
                        0
                ),
                new ConfigMasks(
                        25,
                        getString(R.string.enginespec_7MGE),
                        0,
                        6,
                        (310),
                        1,
                        ConfigFlags.presetDetails,
                        0,
                        0,
                        1
                ),
                new ConfigMasks(
                        24,
                        getString(R.string.enginespec_1jzgte_vvti),
                        4,
                        6,
                        (370),
                        1,
                        ConfigFlags.presetDetails,
                        0,
                        0,
                        0
                ),
                new ConfigMasks(
                        20,
                        getString(R.string.enginespec_2jzge_usdm),
                        4,
                        6,
                        (310),
                        1,
                        ConfigFlags.customDetails,
                        0,
                        0,
                        0
                ),
                new ConfigMasks(
                        21,
                        getString(R.string.enginespec_2jzgte_usdm),
                        4,
                        6,
                        (550),
                        1,
                        ConfigFlags.presetDetails,
                        0,
                        0,
                        0
                ),
                new ConfigMasks(
                        3,
                        getString(R.string.enginespec_1uzfe),
                        4,
                        8,
                        (251),
                        1,
                        ConfigFlags.customDetails,
                        0,
                        0,
                        0
                ),
                new ConfigMasks(
                        23,
                        getString(R.string.enginespec_1FZFE),
                        4,
                        6,
                        (250),
                        1,
                        ConfigFlags.customDetails,
                        0,
                        0,
                        0
                ),
                new ConfigMasks(
                        33,
                        getString(R.string.enginespec_3RZFE),
                        4,
                        4,
                        (300),
                        1,
                        ConfigFlags.presetDetails,
                        0,
                        0,
                        0
                ),
                new ConfigMasks(
                        29,
                        getString(R.string.enginespec_2CE),
                        1,
                        1,
                        (1),
                        1,
                        ConfigFlags.presetDetails,
                        0,
                        0,
                        0
                ),
                new ConfigMasks(
                        30,
                        getString(R.string.enginespec_1KZTE),
                        1,
                        1,
                        (1),
                        1,
                        ConfigFlags.presetDetails,
                        0,
                        0,
                        0
                )
        };


        // Android requires window features to be requested before setContentView, so this call has
        // to stay above it.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.engine_config);
        // The root screen's Save button is not wired here: this screen saves on Back.
        findViewById(R.id.saveChangesEC).setVisibility(View.GONE);

        // The caller gets a canceled result unless something later replaces it.
        setResult(Activity.RESULT_CANCELED);
        SharedPreferences settings = getSharedPreferences(getString(R.string.app_name), 0);

        // Stored as an engine id, so it has to be mapped to a spinner position through
        // findEngineIndex before use.
        int engineId = PreferenceHelper.getInt(settings, enginePresetKey, defaultEngine);
        // Keeps the id within 0..engines.length - 1, 0..33 for this table of 34 entries; anything
        // outside becomes 0, the Custom entry.
        if (engineId < 0 || engineId > engines.length - 1) {
            engineId = 0;
        }

        Spinner spinEngine = (Spinner) findViewById(R.id.spinEngine);
        // populate the spinner with options
        String[] engineList = new String[engines.length];
        // Names are copied in table order, so spinner position i shows engines[i].
        for (int i = 0; i < engines.length; ++i)
            engineList[i] = engines[i].getName();

        ArrayAdapter<String> engineListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, engineList);
        spinEngine.setAdapter(engineListAdapter);
        // Turns the id into a position; for example a stored id of 12 selects position 1.
        int engineIndex = findEngineIndex(engineId);
        spinEngine.setSelection(engineIndex);

        // The TPS and INJ adapters must be set before loadSettings below, because populateViews
        // selects positions in these spinners.
        Spinner spinTPS = (Spinner) findViewById(R.id.spinnerTPS);
        String tps[] = ConfigMasks.tpsNames(context);
        ArrayAdapter<String> tpsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tps);
        spinTPS.setAdapter(tpsAdapter);

        Spinner spinINJ = (Spinner) findViewById(R.id.spinnerINJ);
        String inj[] = ConfigMasks.injNames(context);
        ArrayAdapter<String> injAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, inj);
        spinINJ.setAdapter(injAdapter);

        // Fills the widgets from the restored entry, or from stored custom values when the index
        // is 0.
        loadSettings(engineIndex);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }


    @Override
    protected void onStart() {
        super.onStart();
        Spinner spinner = (Spinner) findViewById(R.id.spinEngine);
        spinner.setOnItemSelectedListener(itemSelectedListener);
    }


}
