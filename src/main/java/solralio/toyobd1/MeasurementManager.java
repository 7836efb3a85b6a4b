/*
 * Converts measurements between units using a table of linear formulas keyed by source and
 * destination unit. Each entry is a (factor, offset) pair applied as factor × value + offset, and
 * a unit pair missing from the table passes through unchanged. The manager also holds one
 * MeasurementUnit per supported unit, which callers can use as destinations.
 */
package solralio.toyobd1;

import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

public class MeasurementManager {
	public final MeasurementUnit MilisecUnit = new MeasurementUnit(MeasurementUnit.UNITS.MILISEC,"MS");
	public final MeasurementUnit KMUnit = new MeasurementUnit(MeasurementUnit.UNITS.KM,"KM");
	public final MeasurementUnit MileUnit = new MeasurementUnit(MeasurementUnit.UNITS.MILE,"Mile");
	public final MeasurementUnit KMHUnit = new MeasurementUnit(MeasurementUnit.UNITS.KMH,"KMH");
	public final MeasurementUnit MPHUnit = new MeasurementUnit(MeasurementUnit.UNITS.MPH,"MPH");
	public final MeasurementUnit DegreeUnit = new MeasurementUnit(MeasurementUnit.UNITS.DEGREE,"'");
	public final MeasurementUnit RPMUnit = new MeasurementUnit(MeasurementUnit.UNITS.RPM,"RPM");
	public final MeasurementUnit VoltUnit = new MeasurementUnit(MeasurementUnit.UNITS.VOLT,"V");
	public final MeasurementUnit CelciusUnit = new MeasurementUnit(MeasurementUnit.UNITS.CELCIUS,"C");
	public final MeasurementUnit FahrUnit = new MeasurementUnit(MeasurementUnit.UNITS.FAHR,"F");
	public final MeasurementUnit MPGUnit = new MeasurementUnit(MeasurementUnit.UNITS.MPG,"Mpg");
	
	/**
	 * Key is (from unit, to unit) and value is (multiplier, offset); only km/mile, km/h/mph and
	 * Celsius/Fahrenheit are filled in, each in both directions.
	 */
	private Map<MeasurementKey, Pair<Float,Float>> conversionMap = new HashMap<MeasurementKey, Pair<Float,Float>>();

	MeasurementManager()
	{
		MeasurementKey KmtoMile = new MeasurementKey(MeasurementUnit.UNITS.KM,MeasurementUnit.UNITS.MILE);
		MeasurementKey MiletoKm = new MeasurementKey(MeasurementUnit.UNITS.MILE,MeasurementUnit.UNITS.KM);
		MeasurementKey KMHtoMPH = new MeasurementKey(MeasurementUnit.UNITS.KMH,MeasurementUnit.UNITS.MPH);
		MeasurementKey MPHtoKMH = new MeasurementKey(MeasurementUnit.UNITS.MPH,MeasurementUnit.UNITS.KMH);
		MeasurementKey CtoF = new MeasurementKey(MeasurementUnit.UNITS.CELCIUS,MeasurementUnit.UNITS.FAHR);
		MeasurementKey FtoC = new MeasurementKey(MeasurementUnit.UNITS.FAHR,MeasurementUnit.UNITS.CELCIUS);
		conversionMap.put(KmtoMile, new Pair<Float, Float>(1f/1.609344f, 0f));
		conversionMap.put(KMHtoMPH, new Pair<Float, Float>(1f/1.609344f, 0f));
		conversionMap.put(MiletoKm, new Pair<Float, Float>(1.609344f, 0f));
		conversionMap.put(MPHtoKMH, new Pair<Float, Float>(1.609344f, 0f));
		conversionMap.put(CtoF, new Pair<Float, Float>(9/5f, 32f));
		// A rounded inverse of Celsius to Fahrenheit: 68 F gives 68 × 0.555556 − 17.77778 ≈
		// 20.00003 C.
		conversionMap.put(FtoC, new Pair<Float, Float>(0.555556f, -17.77778f));
	}
	
	Measurement ConvertMeasurement(Measurement _measure,MeasurementUnit _destination)
	{
		// Works on a copy, so the caller's measurement is never modified; for a pair not in the
		// table, such as RPM to KM, the copy comes back with its original unit.
		Measurement result = new Measurement(_measure.unit, _measure.value);
		MeasurementKey key = new MeasurementKey(_measure.unit.getID(),_destination.getID());
		if (conversionMap.containsKey(key))
		{
			Pair<Float, Float> current = conversionMap.get(key);
			// Example: 100 KM to MILE gives 100 × (1 / 1.609344) + 0 ≈ 62.14; 20 C to F gives 1.8
			// × 20 + 32 = 68.
			result.value = current.first * result.value + current.second;
			result.unit = _destination;
		}
		return result;
	}
	
	/**
	 * Pair's equals and hashCode compare both members, so a key built fresh in ConvertMeasurement
	 * finds the entry stored by the constructor.
	 */
	private class MeasurementKey extends Pair<MeasurementUnit.UNITS, MeasurementUnit.UNITS>
	{
		public MeasurementKey(MeasurementUnit.UNITS first, MeasurementUnit.UNITS second) {
			super(first, second);
		}
	};

}
