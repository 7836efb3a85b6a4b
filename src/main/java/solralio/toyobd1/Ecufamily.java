/*
 * Describes one ECU family: the ECU ids it covers, its allowed fuel meterings and optional engine
 * settings. INVALID_VALUE (-1), or an empty metering list, means no requirement. Applyfamily
 * writes the required settings into shared preferences, and IsfamilyApplied checks whether given
 * settings already meet them.
 */
package solralio.toyobd1;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.List;

public class Ecufamily {
	public String System_name;
	public List<Integer> fuel_meterings;
	public List<Integer> ecuID;
	public int cylinder_count;
	public int number_inj_event;
	public int second_cylinder_bank;
	public int tps_type;
	public int invFlag;
	public static int INVALID_VALUE=-1;
	Ecufamily(List<Integer> _ID,String _name,List<Integer> _metering,int _cyl,int _events,int _showOx2,int _tpsType,int _invFlag)
	{
		ecuID = _ID;
		System_name = _name;
		fuel_meterings = _metering;
		cylinder_count=_cyl;
		number_inj_event=_events;
		second_cylinder_bank=_showOx2;
		tps_type=_tpsType;
		invFlag = _invFlag;
	}
	/**
	 * Returns the first metering above the current one, or the first metering if none is.
	 */
	public int choose_metering(int _curr_metering)
	{
		// With meterings [2, 5], current 3 gives 5 and current 5 or 9 gives 2. An empty list would
		// make get(0) throw, which Applyfamily avoids by checking the size first.
		for (int i = 0; i < fuel_meterings.size(); i++)
		{
			if (_curr_metering < fuel_meterings.get(i))
			{
				return fuel_meterings.get(i);
			}
		}
		return fuel_meterings.get(0);
	}

	/**
	 * Returns the metering now in force: the chosen one, or the argument unchanged when the family
	 * lists none.
	 */
	int Applyfamily(Context _ctx, int _curr_metering)
	{
		SharedPreferences myPreferences = _ctx.getSharedPreferences(_ctx.getString(R.string.app_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = myPreferences.edit();
        Boolean changes_something = false;
		if (this.fuel_meterings.size() > 0)
		{
			_curr_metering = choose_metering(_curr_metering);
	        editor.putInt(EngineSpecConfig.METERING_PRESET,_curr_metering);
	        changes_something=true;
		}
		if (this.tps_type != INVALID_VALUE)
		{
	        editor.putInt(EngineSpecConfig.TPS_PRESET,this.tps_type);
	        changes_something=true;
		}
		if (this.cylinder_count != INVALID_VALUE)
		{
	        editor.putInt(EngineSpecConfig.CYL_PRESET,this.cylinder_count);
	        changes_something=true;
		}
		if (this.number_inj_event != INVALID_VALUE)
		{
	        editor.putInt(EngineSpecConfig.EVENTS_PRESET,this.number_inj_event);
	        changes_something=true;
		}
		if (this.second_cylinder_bank != INVALID_VALUE)
		{
	        // Any nonzero second-bank value sets both OXDEUX_PRESET and SFT2_PRESET true; zero
	        // sets both false.
	        editor.putBoolean(EngineSpecConfig.OXDEUX_PRESET,this.second_cylinder_bank != 0);
	        editor.putBoolean(EngineSpecConfig.SFT2_PRESET,this.second_cylinder_bank != 0);
	        changes_something=true;
		}
		if (changes_something)
		{
	        // ENGINE_PRESET is reset to 0 only when something was written; commit writes
	        // synchronously before the 500 ms sleep.
	        editor.putInt(EngineSpecConfig.ENGINE_PRESET, 0);
			editor.commit();
	        SystemClock.sleep(500);
		}
		
		return _curr_metering;

	}

	public Boolean IsSupported(int ecu)
	{
		// The int is boxed, so matching uses Integer equality.
		return this.ecuID.contains(ecu);
	}

    public Boolean IsfamilyApplied(int _metering, int _cyl, int _events, int _showOx2,int _tpsType,int _invFlag)
    {
    	// Every check runs, and the result is true only when each constrained field matches. For
    	// example, cylinder_count 4 with _cyl 6 gives false.
    	Boolean result = true;

		if (this.fuel_meterings.size() > 0 && !this.fuel_meterings.contains(_metering))
    		result = false;
    	if (this.cylinder_count != INVALID_VALUE && _cyl != this.cylinder_count)
    		result = false;
    	if (this.number_inj_event != INVALID_VALUE && _events != this.number_inj_event)
    		result = false;
    	if (this.second_cylinder_bank != INVALID_VALUE && _showOx2 != this.second_cylinder_bank)
    		result = false;
    	if (this.tps_type != INVALID_VALUE && _tpsType != this.tps_type)
    		result = false;
    	if (this.invFlag != INVALID_VALUE && _invFlag != this.invFlag)
    		result = false;
    	
    	return result;
    }
}
