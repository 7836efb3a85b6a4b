/*
 * Names a unit of measure with an enum id and a display label; conversion lookups use only the id.
 */
package solralio.toyobd1;

public class MeasurementUnit {
	private UNITS ID;
	private String name;
	
	
	public final UNITS getID() {
		return ID;
	}


	public final String getName() {
		return name;
	}


	public MeasurementUnit(UNITS _ID, String _name) {
		ID = _ID;
		name = _name;
	}

	public enum UNITS
	{
		MILISEC,
		KM,
		MILE,
		KMH,
		MPH,
		DEGREE,
		RPM,
		VOLT,
		CELCIUS,
		FAHR,
		MPG,
		LP10KM,
		KML,
		L100KM;
	}
}
