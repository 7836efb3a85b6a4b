/*
 * Holds one reading as a float value paired with the unit it is expressed in.
 */
package solralio.toyobd1;

public class Measurement {
	public MeasurementUnit unit;
	public float value;
	
	Measurement(MeasurementUnit _unit,float _value)
	{
		unit = _unit;
		value = _value;
	}

}
