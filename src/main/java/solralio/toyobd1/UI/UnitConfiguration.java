/*
 * Edits the unit preferences: speed in MPH, gallons, Fahrenheit and a fuel mode. onCreate copies
 * the stored values into three checkboxes and a spinner. The overridden saveSettings copies the
 * widget states back into the same preferences file, named after the app, in a single commit.
 */
package solralio.toyobd1.UI;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.Spinner;

import solralio.toyobd1.PreferenceHelper;
import solralio.toyobd1.R;

public class UnitConfiguration extends BaseConfigActivity
{

    //---------------------------------------------------------------------------------------------
    private void loadSettings()
    {
        // Same preferences file that SplashScreen2k15 reads, named by R.string.app_name.
        SharedPreferences prefs = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);

        // Unset keys default to false and 0, so on first use all boxes are unchecked and the
        // spinner's first entry is selected.
        Boolean mph = PreferenceHelper.getBoolean(prefs, "spdMPH", false);
        Boolean gallon = PreferenceHelper.getBoolean(prefs, "gallon", false);
        Boolean faren = PreferenceHelper.getBoolean(prefs, "fahrenheit", false);
        int fuelMode = PreferenceHelper.getInt(prefs, "FuelMode", 0);

        Spinner spinner = (Spinner)findViewById(R.id.spinnerFuelMode);
        // The fuel mode is stored as a spinner position, so reordering the spinner entries changes
        // what saved values mean.
        spinner.setSelection(fuelMode);

        CheckBox checkMPH = (CheckBox) findViewById(R.id.checkMPH);
        CheckBox checkGallon = (CheckBox) findViewById(R.id.checkGallon);
        CheckBox checkFaren = (CheckBox) findViewById(R.id.checkFaren);
        checkFaren.setChecked(faren);

        checkMPH.setChecked(mph);
        checkGallon.setChecked(gallon);
    }

    //---------------------------------------------------------------------------------------------
    private void reloadSettings()
    {
        loadSettings();
    }

    //---------------------------------------------------------------------------------------------
    @Override
    protected void saveSettings()
    {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();

        CheckBox mph = (CheckBox) findViewById(R.id.checkMPH);
        CheckBox gal = (CheckBox) findViewById(R.id.checkGallon);
        CheckBox faren = (CheckBox) findViewById(R.id.checkFaren);
        Spinner sp = (Spinner)findViewById(R.id.spinnerFuelMode);
        // With no selection this returns Spinner.INVALID_POSITION (-1), and that value is stored
        // as FuelMode.
        int fuelMode = sp.getSelectedItemPosition();

        PreferenceHelper.putBoolean(prefs, ed, "gallon", gal.isChecked());
        PreferenceHelper.putBoolean(prefs, ed, "spdMPH", mph.isChecked());
        PreferenceHelper.putBoolean(prefs, ed, "fahrenheit", faren.isChecked());
        PreferenceHelper.putInt(prefs, ed, "FuelMode", fuelMode);

        // commit writes synchronously and returns a success flag, which is not checked here.
        ed.commit();

    }

    //---------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        context = this;
        // Requested before setContentView, as Android requires.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.units);
        setResult(Activity.RESULT_CANCELED);
        // Must run after setContentView, because loadSettings looks up views and findViewById
        // would return null before the layout is set.
        reloadSettings();

    }


    //---------------------------------------------------------------------------------------------
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    //---------------------------------------------------------------------------------------------
    @Override
    protected void onStart()
    {
        super.onStart();
    }
}
