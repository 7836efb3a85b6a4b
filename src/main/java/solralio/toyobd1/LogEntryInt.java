/*
 * Holds one decoded sample of a Toyota OBD1 ECU log frame: raw 0–255 sensor readings plus two
 * status bytes, and turns them into physical values through scale factors, lookup tables and
 * piecewise-linear curves. Byte values enter through the byte constructor or the setters; the
 * get_decoded_* methods convert them on demand, reading the unit and sensor-type codes declared as
 * constants here. Fuel economy is derived state: set_fuel_volume must run before the fuel ratio
 * getters, which otherwise return 0. The static range getters give min (x) and max (y) pairs that
 * match each decoder's output span.
 */
package solralio.toyobd1;

import android.graphics.PointF;
import android.util.Log;

public class LogEntryInt extends BaseLogEntry {		 
	
	/**
	 * Writes the raw, undecoded fields to the debug log; id, ecu, dateFormat and datetime are not
	 * declared here and come from BaseLogEntry.
	 */
	void Log() {
		String logMessage= "Id: "+id+
				" ,ecu: "+ecu+
				" ,inj: "+inj+
				" ,ign: "+ign+
				" ,iac: "+iac+
				" ,rpm: "+rpm+
				" ,vaf: "+vaf+
				" ,ect: "+ect+
				" ,tps: "+tps+
				" ,spd: "+spd+
				" ,ox1: "+ox1+
				" ,ox2: "+ox2+
				" ,bs1: "+booleanState1+
				" ,bs2: "+booleanState2+
				" ,time: "+dateFormat.format(datetime);
		Log.d("Entry: ", logMessage);
	}		

	/**
	 * Points for getValueFromCurve, with x as the raw ADC reading in ascending order and y as the
	 * curve value that get_decoded_vaf scales to cubic feet per minute; y falls as x rises.
	 */
	public static final PointF[] vaf3vzfe_curve = {
		new PointF (26,160f),
		new PointF (28,155f),
		new PointF (30,100f),
		new PointF (32,88f),
		new PointF (36,73f),
		new PointF (37,67f),
		new PointF (43,57f),
		new PointF (48,40f),
		new PointF (51,37.7f),
		new PointF (57,30.5f),
		new PointF (61,27.5f),
		new PointF (63,25.2f),
		new PointF (65,23f),
		new PointF (75,18f),
		new PointF (78,16.9f),
		new PointF (84,14.2f),
		new PointF (87,12.9f),
		new PointF (96,11.2f),
		new PointF (99,10.5f),
		new PointF (103,9.4f),
		new PointF (114,7.8f),
		new PointF (125,6.4f),
		new PointF (198,2.4f)};	
	
	/**
	 * Maps the raw throttle byte to a percentage by interpolation, so a raw value of 34 lies
	 * halfway between (17,10) and (51,30) and decodes to 20.
	 */
	public static final PointF[] tps_curve = {
		new PointF (0,0f),
		new PointF (17,10f),
		new PointF (51,30f),
		new PointF (77,40f),
		new PointF (104,55f),
		new PointF (142,75f),
		new PointF (169,90f),
		new PointF (195,100f),
		new PointF (210,110f)};
	
	/**
	 * Short-term fuel trim curve for ox1 and ox2: raw 128 gives 0, and raw 96 lies halfway between
	 * (64,10) and (128,0), giving 5.
	 */
	public static final PointF[] sft_curve = {
		new PointF (0,20f),
		new PointF (64,10f),
		new PointF (128,0f),
		new PointF (192,-10f),
		new PointF (255,-20f)};
	
	/**
	 * Indexed directly by the raw ign byte, which setign clamps to 0..255; get_decoded_ign negates
	 * the entry, so index 0 reads as 30.
	 */
	public static final float[] ignLookup = { 
		-30f,-29.5f,-29.1f,-28.6f,-28.1f,-27.7f,-27.2f,-26.7f,-26.2f,-25.8f,-25.3f,-24.8f,-24.4f,-23.9f,-23.4f,-23f,-22.5f,
		-22f,-21.5f,-21.1f,-20.6f,-20.1f,-19.7f,-19.2f,-18.7f,-18.3f,-17.8f,-17.3f,-16.8f,-16.4f,-15.9f,-15.4f,-15f,-14.5f,
		-14f,-13.6f,-13.1f,-12.6f,-12.1f,-11.7f,-11.2f,-10.7f,-10.3f,-9.8f,-9.3f,-8.9f,-8.4f,-7.9f,-7.4f,-7f,-6.5f,-6f,
		-5.6f,-5.1f,-4.6f,-4.2f,-3.7f,-3.2f,-2.7f,-2.3f,-1.8f,-1.3f,-0.9f,-0.4f,0.1f,0.5f,1f,1.5f,2f,2.4f,2.9f,3.4f,
		3.8f,4.3f,4.8f,5.3f,5.7f,6.2f,6.7f,7.1f,7.6f,8.1f,8.5f,9f,9.5f,10f,10.4f,10.9f,11.4f,11.8f,12.3f,12.8f,13.2f,
		13.7f,14.2f,14.7f,15.1f,15.6f,16.1f,16.5f,17f,17.5f,17.9f,18.4f,18.9f,19.4f,19.8f,20.3f,20.8f,21.2f,21.7f,22.2f,
		22.6f,23.1f,23.6f,24.1f,24.5f,25f,25.5f,25.9f,26.4f,26.9f,27.3f,27.8f,28.3f,28.8f,29.2f,29.7f,30.2f,30.6f,
		31.1f,31.6f,32f,32.5f,33f,33.5f,33.9f,34.4f,34.9f,35.3f,35.8f,36.3f,36.7f,37.2f,37.7f,38.2f,38.6f,39.1f,39.6f,
		40f,40.5f,41f,41.4f,41.9f,42.4f,42.9f,43.3f,43.8f,44.3f,44.7f,45.2f,45.7f,46.1f,46.6f,47.1f,47.6f,48f,48.5f,
		49f,49.4f,49.9f,50.4f,50.8f,51.3f,51.8f,52.3f,52.7f,53.2f,53.7f,54.1f,54.6f,55.1f,55.5f,56f,56.5f,57f,57.4f,
		57.9f,58.4f,58.8f,59.3f,59.8f,60.2f,60.7f,61.2f,61.7f,62.1f,62.6f,63.1f,63.5f,64f,64.5f,64.9f,65.4f,65.9f,66.4f,
		66.8f,67.3f,67.8f,68.2f,68.7f,69.2f,69.6f,70.1f,70.6f,71.1f,71.5f,72f,72.5f,72.9f,73.4f,73.9f,74.3f,74.8f,75.3f,
		75.8f,76.2f,76.7f,77.2f,77.6f,78.1f,78.6f,79f,79.5f,80f,80.5f,80.9f,81.4f,81.9f,82.3f,82.8f,83.3f,83.7f,84.2f,
		84.7f,85.2f,85.6f,86.1f,86.6f,87f,87.5f,88f,88.4f,88.9f,89.4f,-30f
	};

	/**
	 * Indexed by the raw coolant byte, either as 255 - ect or as ect depending on the invert flag
	 * in get_decoded_ect; index 0 holds the highest temperature, 240.
	 */
	public static final float[] ectType0Lookup= {
		240, 230,220,210,200,191,181,171,161,151,
		142,132,122,118,114,110, 107, 103, 99, 96.9f, 94.8f, 92.7f, 90.6f, 88.4f, 86.3f, 84.2f,
		82.1f, 80.0f, 78.9f, 77.8f, 76.7f, 75.5f, 74.4f, 73.3f, 72.2f, 71.1f,
		70.0f, 68.9f, 67.8f, 66.7f, 65.6f, 64.4f, 63.3f, 62.2f, 61.1f, 59.4f, 
		58.8f, 58.1f, 57.4f, 56.8f, 56.1f, 55.4f, 54.1f, 53.4f, 52.7f, 52.1f,
		51.4f, 50.7f, 50.1f, 49.4f, 48.7f, 47.4f, 46.7f, 46.0f, 45.4f, 44.7f,
		44.0f, 43.4f, 42.7f, 42.0f, 41.3f, 40.7f, 40.0f, 39.4f, 38.9f, 38.4f,
		38, 37.6f, 37.2f, 36.7f, 36.3f, 35.8f, 35.4f, 35.0f, 34.5f, 34.1f,
		33.6f, 33.2f, 32.8f, 32.3f, 31.9f, 31.4f, 31.0f, 30.6f, 30.1f, 29.7f,
		29.2f, 28.8f, 28.4f, 27.9f, 27.5f, 27.0f, 26.6f, 26.2f, 25.7f, 25.3f,
		24.8f, 24.4f, 24.0f, 23.5f, 23.1f, 22.6f, 22.2f, 21.8f, 21.3f, 20.9f,
		20.4f, 20f, 19.4f, 19.0f, 18.6f, 18.2f, 17.9f, 17.5f, 17.1f, 16.7f,
		16.3f, 16.0f, 15.6f, 15.2f, 14.8f, 14.4f, 14.1f, 13.7f, 13.3f, 12.9f,
		12.5f, 12.2f, 11.8f, 11.4f, 11.0f, 10.6f, 10.3f, 9.9f, 9.5f, 9.1f,
		8.7f, 8.4f, 8.0f, 7.6f, 7.2f, 6.8f, 6.5f, 6.1f,
		5.7f,5.3f,4.9f,4.6f,4.2f,3.8f,3.4f,3.0f,2.7f,
		2.3f,1.9f,1.5f,1.1f,0.8f,0.4f,0.0f,-0.3f,-0.7f,
		-1.2f,-1.7f,-2.1f,-2.6f,-3.1f,-3.6f,-4.0f,-5.0f,-5.4f,-5.9f,-6.4f,
		-6.8f,-7.3f,-7.8f,-8.3f,-8.7f,-9.2f,-9.7f,-10.1f,-10.6f,
		-11.1f,-11.5f,-12.0f,-12.5f,-13.0f,-13.4f,-14.4f,-14.8f,-15.3f,-15.8f,
		-16.2f,-16.7f,-17.2f,-17.7f,-18.1f,-18.6f,-19.1f,-19.5f,-20.0f,-20.9f,-21.7f,
		-22.6f,-23.4f,-24.2f,-25.1f,-25.9f,-26.7f,-27.6f,-28.4f,-29.2f,-30.0f,-30.9f,-31.7f,-32.5f,-33.4f,-34.2f,-35.0f,
		-35.9f,-36.7f,-37.5f,-38.3f,-39.2f,-40.0f,
		-42.0f, -44.0f, -46.0f, -48.0f, -50.0f, -52.0f, -54.0f, -56.0f, -58.0f, -60.0f, -62.0f, -64.0f, -66.0f, -68.0f, -70.0f,
		-70.0f, -70.0f, -70.0f, -70.0f, -70.0f, -70.0f
	};			
	
	/**
	 * Unit codes passed as _unit to the decode and range getters; codes in different groups share
	 * values, so each is only meaningful to the method that expects its group.
	 */
	public static final int KPA = 0;
	public static final int INHG_PSI = 1;
	public static final int CMHG_BAR = 2;
	
	public static final int CELSIUS = 0;
	public static final int FAHR = 1;
	
	public static final int KMH = 0;
	public static final int MPH = 1;
	
	public static final int LITER = 0;
	public static final int GALUS = 1;
	public static final int GALUK = 2;
	
	public static final int PERCENT = 1;
	
	public static final int TPS_ANALOG = 0;
	public static final int TPS_DIGITAL = 1;
	
	/**
	 * Masks for booleanState1 and booleanState2; several pairs share a value (ASE_BIT and STA_BIT
	 * are both 0x01), and the byte a mask is applied to depends on the getter.
	 */
	public static final int KNK_BIT = 0x10;
	public static final int AE_BIT = 0x40;
	public static final int ASE_BIT = 0x01;
	public static final int OL2_BIT = 0x80;
	public static final int IDL_BIT = 0x02;
	public static final int OL_BIT = 0x20;
	public static final int NSW_BIT = 0x08;
	public static final int STA_BIT = 0x01;
	public static final int WU_BIT = 0x02;
	public static final int AC_BIT = 0x04;
	public static final int B112_BIT = 0x04;
	public static final int B113_BIT = 0x08;
	public static final int TE1E1_BIT = 0x80;
	public static final int OX1STATE_BIT = 0x10;
	public static final int OX2STATE_BIT = 0x20;
	public static final int B117_BIT = 0x80;
	public static final int B126_BIT = 0x40;
	
	/**
	 * Boxed flags for settings read elsewhere; get_decoded_ect takes a Boolean in the same way.
	 */
	public static final Boolean NO_SECOND_OX = false;
	public static final Boolean USE_SECOND_OX = true;	
	public static final Boolean CLT_TYPE0 = false;
	public static final Boolean CLT_TYPE1 = true;
	
	/**
	 * Metering-system codes picked by the switch in get_decoded_vaf and getvafRange; a code
	 * outside 0..6 decodes to 0 and takes the default vafRange.
	 */
	public static final int VAF_METERING = 0;
	public static final int MAP_METERING = 1;
	public static final int MAPTB_METERING = 2;
	public static final int MAF_METERING = 3;
	public static final int OTHER_METERING = 4;
	public static final int VAF_3VZFE = 5;
	public static final int MAP_ST025_METERING = 6;

	public static final int MILISEC = 0;
	public static final int INJECT_TWO_REVS = 1;

	/**
	 * Lower bound in x and upper bound in y; these shared instances are returned as they are, and
	 * PointF fields are public, so callers must not change them.
	 */
	private static final PointF mpgRange = new PointF(0f, 50f );
	private static final PointF kmlRange = new PointF(0f, 20f );
	private static final PointF l100kmRange = new PointF( 0, 30f );
	/**
	 * 255 / 8 is the largest value get_decoded_inj can return, which is 31.875 ms.
	 */
	private static final PointF injRange = new PointF( 0, 255f / 8f );
	private static final PointF inj_dc_Range = new PointF( 0, 125f );
	private static final PointF ignRange = new PointF( -50f, 35f );
	private static final PointF iacRange = new PointF( 0, 101f );
	/**
	 * Matches get_decoded_rpm: raw 255 times 25 is 6375.
	 */
	private static final PointF rpmRange = new PointF( 0, 25f * 255f );
	private static final PointF vafRange = new PointF( 0, 5f );
	private static final PointF mapnaRange = new PointF( 0, 167f );
	private static final PointF maptbRange = new PointF( 0, 248f );
	private static final PointF mafRange = new PointF( 0, 511f );
	private static final PointF vaf3vzfe_Range = new PointF( 0, 30*10f );
	private static final PointF maptb205range = new PointF( 0, 300f );
		
	private static final PointF ectRangeC = new PointF(-40,150);
	private static final PointF tpsRange = new PointF(0,110);
	private static final PointF spdRange = new PointF(0,256);
	private static final PointF SFTRange = new PointF(-20,20);
	

	/**
	 * Fuel used during one log frame, set only by set_fuel_volume; it stays 0 until that call.
	 */
	private float fuel_volume;
	/**
	 * Fuel volume per kilometre and kilometres per volume for this frame; both are cached by
	 * set_fuel_volume and read by the ratio getters.
	 */
	private float ratio_volume_distance;
	private float ratio_distance_volume;
	
	/**
	 * Distance covered in one frame at metric speed divided by the frame's fuel volume; a zero
	 * volume returns 0 instead of dividing by zero.
	 */
	public float calculate_distance_volume_ratio(float Correction)
	{
		float vol = get_decoded_fuel_volume();
		float dist = get_decoded_distance(0,Correction);// in kilometers at metric
		return vol > 0 ? (dist) / vol : 0;
	}
	
	/**
	 * Inverse of calculate_distance_volume_ratio; returns 0 when the vehicle is stationary, which
	 * keeps the division from producing infinity.
	 */
	public float calculate_volume_distance_ratio(float Correction)
	{
		float vol = get_decoded_fuel_volume();
		float dist = get_decoded_distance(0,Correction); // in kilometers at metric
		return (dist > 0 ? vol / dist : 0);
	}
	
	/**
	 * Fuel per revolution from injector flow per minute divided by 60000 ms, times injector count,
	 * injection events and pulse time; the 0.5 spreads one injection over two revolutions.
	 * Example: size 300, count 6, event 1, time 4 ms gives 0.005 × 6 × 0.5 × 4 = 0.06.
	 */
	public static float calculate_fuel_per_rev(float _injtime, float _injSize, float _injCount, float _injEvent) {
		return ((_injSize / 60000f) * _injCount * _injEvent * 0.5f * _injtime);
	}
	
	/**
	 * Scales fuel per revolution by the revolutions in one 1.335 s frame; at 3000 rpm that is 50 ×
	 * 1.335 = 66.75, so 0.06 per revolution becomes about 4.0 per frame.
	 */
	public static float calculate_fuel_volume_at_rpm_this_frame(float _rpm, float _injtime, float _injSize, float _injCount, float _injEvent) {
		float fVolPerRevolution = calculate_fuel_per_rev( _injtime, _injSize, _injCount, _injEvent);
		float revpersec =  _rpm / 60f * 1.335f; //at this one decoded time frame
		return (fVolPerRevolution * revpersec);
	}	
	
	
	/**
	 * Order matters: fuel_volume is stored first because both ratio helpers read it through
	 * get_decoded_fuel_volume. The parameters arrive in the order event, count, size and are
	 * passed to calculate_fuel_volume_at_rpm_this_frame in the order size, count, event.
	 */
	public void set_fuel_volume(int _injEvent, int _injCount, int _injSize, float Correction)
	{
		float injtime = get_decoded_inj();
		int rpm = this.get_decoded_rpm();
		
		this.fuel_volume = calculate_fuel_volume_at_rpm_this_frame(rpm, injtime, _injSize, _injCount, _injEvent);
		this.ratio_volume_distance = calculate_volume_distance_ratio(Correction);
		this.ratio_distance_volume = calculate_distance_volume_ratio(Correction);
	}
	
	public float get_decoded_fuel_volume()
	{
		return this.fuel_volume;
	}
	
	/**
	 * Only unit 1 produces a value: per-kilometre cubic centimetres × 100 gives cubic centimetres
	 * per 100 km, which cc_to_liter_conv turns into litres; units 0, 2 and unknown codes return 0.
	 */
	public float get_decoded_ratio_volume_distance( int _unit)
	{
		float ret = 0f;
		switch(_unit)
		{
		case 1: // liters per 100km.
			ret =  this.ratio_volume_distance * 100f * AbstractActivity.cc_to_liter_conv; // liters per 100 km, conversion from cubic centimeters.
			break;
		case 2: // kilometers per liters
		case 0: // miles per gallon		
			break;
		}
		return ret;
	}	
	
	/**
	 * Dispatches on the fuel-economy unit code; any code other than 0 or 2 goes to the
	 * volume-per-distance path, which returns 0 for codes other than 1.
	 */
	public float get_decoded_fuel_ratio( int _unit, Boolean _UKgallon)
	{
		float ret = 0f;
		switch(_unit)
		{
		case 1: // liters per 100km.
		default:
			ret =  get_decoded_ratio_volume_distance(_unit);
			break;
		case 2: // kilometers per liters
		case 0: // miles per gallon		
			ret =  get_decoded_ratio_distance_volume(_unit, _UKgallon);
			break;
		}
		return ret;
	}

	/**
	 * Starts from cached kilometres per cubic centimetre; for MPG, multiplying by cubic
	 * centimetres per gallon gives km per gallon, then the km-to-mile factor gives miles. Unit 1
	 * returns 0 here. _UKgallon is unboxed, so it must not be null when _unit is 0.
	 */
	public float get_decoded_ratio_distance_volume( int _unit, Boolean _UKgallon)
	{
		float ret = 0f;
		switch(_unit)
		{
		case 1: // liters per 100km.
			break;
		case 2: // kilometers per liters
		case 0: // miles per gallon		
			ret = this.ratio_distance_volume;// in kilometers per cubic centimeter
			if( _unit != 2) // for MPG
			{
				ret *= _UKgallon ? AbstractActivity.uk_gall_to_cc_conv : AbstractActivity.us_gall_to_cc_conv;// multiply to convert to cubic centimeters per gallon
				ret *= AbstractActivity.kmh_to_mph_conv; //now multiply to convert to miles per gallon
			}
			else // for KML
			{
				ret *= AbstractActivity.liter_to_cc_conv; //multiply to convert to kilometers per liter
			}
			break;
		}
		return ret;
	}
	
	
	/**
	 * Raw readings, normally 0..255; only ign and ect are clamped, and only when set through their
	 * setters.
	 */
	int inj;
	int ign;
	int iac;
	int rpm;
	int vaf;
	int ect;
	int tps;
	int spd;
	int ox1;
	int ox2;
	int booleanState1;
	int booleanState2;

	public LogEntryInt(){
	}	
	
	/**
	 * Routes every byte through its setter, so ign and ect are clamped here; fuel_volume and the
	 * ratios stay 0 until set_fuel_volume is called.
	 */
	public LogEntryInt( int _fileId, byte _ecu, byte _inj, byte _ign, byte _iac, byte _rpm, byte _vaf, byte _ect, byte _tps, byte _spd, byte _ox1, byte _ox2, 
			byte _booleanState1, byte _booleanState2, String szDesc, String szTag) {
		super(_fileId, _ecu, szDesc, szTag );
		setinj( _inj );
		setign( _ign );
		setiac( _iac );
		setrpm( _rpm );
		setvaf( _vaf );
		setect( _ect );
		settps( _tps );
		setspd( _spd );
		setox1( _ox1 );
		setox2( _ox2 );
		setbooleanState1( _booleanState1 );
		setbooleanState2( _booleanState2 );		
	}

	/**
	 * Assigns ints directly, without the clamping that setign and setect apply, so out-of-range
	 * ign or ect values are kept as given.
	 */
	public LogEntryInt( int _fileId, int _ecu, int _inj, int _ign, int _iac, int _rpm, int _vaf, int _ect, int _tps, int _spd, int _ox1, int _ox2, 
			int _booleanState1, int _booleanState2, String szDesc, String szTag) {
		super(_fileId, _ecu, szDesc, szTag );
		inj = _inj;
		ign = _ign;
		iac = _iac;
		rpm = _rpm;
		vaf = _vaf;
		ect = _ect;
		tps = _tps;
		spd = _spd;
		ox1 = _ox1; //sensore di ossigeno
		ox2 = _ox2; //sensore di ossigeno
		booleanState1 = _booleanState1; //KNK, AE, OL, ASE
		booleanState2 = _booleanState2; //STA, IDL, AC, NSW, OX1, OX2
	}

	/**
	 * Copies the base fields and every raw reading from b; fuel_volume and the two ratios keep
	 * their existing values.
	 */
	public void affectation_operator(LogEntryInt b) {
		super.affectation_operator(b);
		inj = b.inj;
		ign = b.ign;
		iac = b.iac;
		rpm = b.rpm;
		vaf = b.vaf;
		ect = b.ect;
		tps = b.tps;
		spd = b.spd;
		ox1 = b.ox1; //sensore di ossigeno
		ox2 = b.ox2; //sensore di ossigeno
		booleanState1 = b.booleanState1; //KNK, AE, OL, ASE
		booleanState2 = b.booleanState2; //STA, IDL, AC, NSW, OX1, OX2
	}

	
	public int getinj() {
		return inj;
	}
	public float get_decoded_inj(){
		//convert raw value to milliseconds
		return (float)inj / 8f; 
	}
	
	/**
	 * The period variable holds seconds first, then milliseconds for two revolutions. Example:
	 * 3000 rpm gives 1 / 50 = 0.02 s, × 2000 = 40 ms; a 4 ms pulse is 10%. A stopped engine
	 * returns 0 to avoid dividing by zero.
	 */
	public float get_decoded_inj_duty_cycle()
	{
		if ( get_decoded_rpm() == 0)
			return 0f;
		
		float periodmiliseconds = 1f/( (float)get_decoded_rpm()/60f); //period of one revolution in seconds
		periodmiliseconds *= 1000f * 2f; //2 revolutions per injection
		return 100f * ( get_decoded_inj() / periodmiliseconds);
	}	
	
	public void setinj(byte _inj) {
		inj = convert_byte_to_int( _inj );
	}
	public void setinj(int _inj) {
		inj = _inj;
	}

	public int getign() {
		return ign;
	}
	/**
	 * Raw ign outside 0..255, which is possible only through the int constructor, would index
	 * outside ignLookup.
	 */
	public float get_decoded_ign(){
		return  -1f * ignLookup[ign];
	}
	/**
	 * Clamping after conversion keeps ign a valid ignLookup index whatever convert_byte_to_int
	 * returns.
	 */
	public void setign(byte _ign) {
		ign = convert_byte_to_int( _ign );
		if( ign > 255 )
			ign = 255;
		if( ign < 0 )
			ign = 0;		
	}
	public void setign(int _ign) {
		ign = _ign;
		if( ign > 255 )
			ign = 255;
		if( ign < 0 )
			ign = 0;		
	}
	
	public int getiac() {
		return iac;
	}	
	/**
	 * Dividing by 2.55 scales raw 0..255 to 0..100, so raw 128 is about 50.2.
	 */
	public float get_decoded_iac(){
		return (float)iac/2.55f; 
	}
	public void setiac(byte _iac) {
		iac = convert_byte_to_int( _iac );
	}
	public void setiac(int _iac) {
		iac = _iac;
	}

	public int getrpm() {
		return rpm;
	}
	/**
	 * Raw units of 25 rpm: raw 32 gives 800. Raw 3, which would give 75, is reported as 0.
	 */
	public int get_decoded_rpm(){
		return rpm*25==75 ? 0: rpm*25; //75 means 0 or no engine
	}	
	public void setrpm(byte _rpm) {
		rpm = convert_byte_to_int( _rpm );
	}
	public void setrpm(int _rpm) {
		rpm = _rpm;
	}
	
	public int getvaf() {
		return vaf;
	}
	/**
	 * Shared by the two static overloads and the instance version: linear factors for most
	 * systems, and a curve lookup for VAF_3VZFE. Example: ADC 29 interpolates between (28,155) and
	 * (30,100) to 127.5, which becomes about 224 cubic feet per minute after the three factors.
	 */
	public static float get_decoded_vaf(int _meteringSystem, int _adc_value){
		switch (_meteringSystem) 
	    {
	    case VAF_METERING:
	    case OTHER_METERING:
	    	return ( (float) _adc_value * AbstractActivity.adc_precision );
	    case MAP_METERING:
	    	return ( (float) _adc_value * 0.6509804f );
	    case MAPTB_METERING:
	    	return ( (float) _adc_value * 0.96862745f );
	    case MAF_METERING:
	    	return ( (float) _adc_value * 2f );
	    case VAF_3VZFE:
	    {
	    	float ret = LogEntryInt.getValueFromCurve(LogEntryInt.vaf3vzfe_curve, _adc_value);
			ret *= 0.000830495;//cubic meters per second
			ret *= 35.3147;//cubic feet per second
			ret *= 60;//cubic feet per minute
	    	return ret;
	    }
	    case MAP_ST025_METERING:
	    	return ( (float) _adc_value * 1.0901961f );
	    default:
	    	return 0f;
	    }
	}	
	public static float get_decoded_vaf(int _meteringSystem, int _adc_value, int _rpmval){
		switch (_meteringSystem) 
	    {
	    case VAF_METERING:
	    case OTHER_METERING:
	    	return ( (float) _adc_value * AbstractActivity.adc_precision );
	    case MAP_METERING:
	    	return ( (float) _adc_value * 0.6509804f );
	    case MAPTB_METERING:
	    	return ( (float) _adc_value * 0.96862745f );
	    case MAF_METERING:
	    	return ( (float) _adc_value * 2f );
	    case VAF_3VZFE:
	    {
	    	float ret = LogEntryInt.getValueFromCurve(LogEntryInt.vaf3vzfe_curve, _adc_value);
			ret *= 0.000830495;//cubic meters per second
			ret *= 35.3147;//cubic feet per second
			ret *= 60;//cubic feet per minute
	    	return ret;
	    }
	    case MAP_ST025_METERING:
	    	return ( (float) _adc_value * 1.0901961f );
	    default:
	    	return 0f;
	    }
	}
	
	/**
	 * Same decoding as the static overloads, applied to this entry's stored vaf.
	 */
	public float get_decoded_vaf(int _meteringSystem){
		switch (_meteringSystem) 
	    {
	    case VAF_METERING:
	    case OTHER_METERING:
	    	return ( (float) vaf * AbstractActivity.adc_precision );
	    case MAP_METERING:
	    	return ( (float) vaf * 0.6509804f );
	    case MAPTB_METERING:
	    	return ( (float) vaf * 0.96862745f );
	    case MAF_METERING:
	    	return ( (float) vaf * 2f );
	    case VAF_3VZFE:
	    {
	    	float ret = LogEntryInt.getValueFromCurve(LogEntryInt.vaf3vzfe_curve, vaf);
			ret *= 0.000830495;//cubic meters per second
			ret *= 35.3147;//cubic feet per second
			ret *= 60;//cubic feet per minute
	    	return ret;
	    }
	    case MAP_ST025_METERING:
	    	return ( (float) vaf * 1.0901961f );
	    default:
	    	return 0f;
	    }
	}	
	
	/**
	 * Piecewise-linear interpolation over points whose x values must be ascending. Positions below
	 * the first x return the first y; positions at or past the last x fall through the loop and
	 * return the last y. Each segment includes its left end and excludes its right end, so a
	 * position exactly on a point returns that point's y.
	 */
	private static float getValueFromCurve( PointF[] _curve, int _pos){
		
		if(_curve.length==0)
			return 0f;
		
		if(_pos<_curve[0].x)
			return _curve[0].y;
		for(int i=0;i<_curve.length;i++){
			if((i+1)<_curve.length)
				if(_pos >= _curve[i].x && _pos < _curve[i+1].x){
					float curve_width = _curve[i+1].x - _curve[i].x ;  
					float curve_height = _curve[i+1].y - _curve[i].y;  
					float curve_pos = (float)_pos - _curve[i].x; 
					float curve_multiplier = curve_pos / curve_width; 
					float value = _curve[i].y + (curve_multiplier * curve_height);
					return value;
				}
		}
		return _curve[_curve.length-1].y;		
	}
	
	public void setvaf(byte _vaf) {
		vaf = convert_byte_to_int( _vaf );
	}
	public void setvaf(int _vaf){
		vaf = _vaf;
	}

	public int getect() {
		return ect;
	}
	/**
	 * Non-inverted sensors read the table backwards, so raw 255 maps to index 0, which is 240 °C.
	 * Any unit other than CELSIUS is treated as Fahrenheit. A null _invert behaves as true because
	 * the comparison is reference equality with false.
	 */
	public float get_decoded_ect(int _unit, Boolean _invert){
		float ret = 0;
		switch (_unit){
		case CELSIUS:
			ret = _invert == false ? LogEntryInt.ectType0Lookup[255- ect] : LogEntryInt.ectType0Lookup[ect];
			break;
		case FAHR:
		default:
			ret = _invert == false ? TOYOBD1Activity.celsius_to_fahr(LogEntryInt.ectType0Lookup[255- ect]) : TOYOBD1Activity.celsius_to_fahr(LogEntryInt.ectType0Lookup[ect]);
			break;				
		}
		return ret;
	}	
	/**
	 * The same clamping as setign, keeping both 255 - ect and ect valid table indexes.
	 */
	public void setect(byte _ect) {
		ect = convert_byte_to_int( _ect );
		if( ect > 255 )
			ect = 255;
		if( ect < 0 )
			ect = 0;			
	}
	public void setect(int _ect) {
		ect = _ect;
		if( ect > 255 )
			ect = 255;
		if( ect < 0 )
			ect = 0;	
	}

	public int gettps() {
		return tps;
	}
	/**
	 * Only an analog sensor has a curve; TPS_DIGITAL and any other code return 0.
	 */
	public float get_decoded_tps(int _tpsType){
		if( _tpsType != TPS_ANALOG)
			return 0;
		else
			return LogEntryInt.getValueFromCurve(LogEntryInt.tps_curve, tps);
	}	
	public void settps(byte _tps) {
		tps = convert_byte_to_int( _tps );
	}
	public void settps(int _tps) {
		tps = _tps;
	}

	public int getspd() {
		return spd;
	}
	/**
	 * The raw byte is taken as km/h and scaled by the calibration Correction, for example raw 60
	 * with 1.02 gives 61.2. Unknown unit codes fall through to MPH.
	 */
	public float get_decoded_spd(int _unit,float Correction){
		float spdRet = 0f;
		switch (_unit)
		{
		case KMH:
			spdRet = (float)spd*Correction; // (kilometers per hour)
			break;
		case MPH:
		default:
			spdRet = (float)spd * AbstractActivity.kmh_to_mph_conv*Correction; // (miles per hour)
			break;
		}
		return spdRet;
	}
	/**
	 * Speed per hour divided by 3600 and multiplied by the 1.335 s frame: 60 km/h gives 0.02225 km
	 * per frame. Its unit follows _unit.
	 */
	public float get_decoded_distance(int _unit,float Correction)
	{
		return get_decoded_spd(_unit,Correction) / 3600f * 1.335f;//per time frame which is every 1335 milliseconds
	}
	
	public void setspd(byte _spd) {
		spd = convert_byte_to_int( _spd );
	}
	public void setspd(int _spd) {
		spd = _spd;
	}

	public int getox1() {
		return ox1;
	}
	/**
	 * Raw 128 decodes to 0 trim; lower raw values give positive trim up to 20, higher ones
	 * negative down to -20.
	 */
	public float get_decoded_ox1(){
	   	return LogEntryInt.getValueFromCurve(LogEntryInt.sft_curve, ox1);
	}	
	public void setox1(byte _ox1) {
		ox1 = convert_byte_to_int( _ox1 );
	}
	public void setox1(int _ox1) {
		ox1 = _ox1;
	}

	public int getox2() {
		return ox2;
	}
	public float get_decoded_ox2(){
	   	return LogEntryInt.getValueFromCurve(LogEntryInt.sft_curve, ox2);
	}	
	public void setox2(byte _ox2) {
		ox2 = convert_byte_to_int( _ox2 );
	}
	public void setox2(int _ox2) {
		ox2 = _ox2;
	}

	public int getbooleanState1() {
		return booleanState1;
	}
	public void setbooleanState1(byte _booleanState1) {
		booleanState1 = convert_byte_to_int( _booleanState1 );
	}
	public void setbooleanState1(int _booleanState1) {
		booleanState1 = _booleanState1;
	}
		
	public int getbooleanState2() {
		return booleanState2;
	}
	public void setbooleanState2(byte _booleanState2) {
		booleanState2 = convert_byte_to_int( _booleanState2 );
	}	
	public void setbooleanState2(int _booleanState2) {
		booleanState2 = _booleanState2;
	}
	
	/**
	 * Each getter tests one mask against one status byte; WU, B112 and B113 also read
	 * booleanState1, even though their masks equal IDL, AC and NSW, which read booleanState2.
	 */
	public Boolean getASEstate(){
		return ((booleanState1 & ASE_BIT) == ASE_BIT) ? true:false; //ASE
	}
	
	public Boolean getWUstate(){
		return ((booleanState1 & WU_BIT) == WU_BIT) ? true:false; //Warm Up
	}	
	
	public Boolean getB112state(){
		return ((booleanState1 & B112_BIT) == B112_BIT) ? true:false; //B112
	}
	public Boolean getB113state(){
		return ((booleanState1 & B113_BIT) == B113_BIT) ? true:false; //B113
	}	
	public Boolean getKNKstate(){
		return ((booleanState1 & KNK_BIT) == KNK_BIT) ? true:false; //KNOCK
	}
	/**
	 * Inverted sense: the state is true when bit 0x20 is clear.
	 */
	public Boolean getOLstate(){
		return ((booleanState1 & OL_BIT) == OL_BIT) ? false:true; //OL, active when the bit is clear
	}	
	public Boolean getAEstate(){
		return ((booleanState1 & AE_BIT) == AE_BIT) ? true:false; //AE
	}	
	/**
	 * Reads bit 0x80 of booleanState1, the same bit as getOL2state, but with the opposite sense.
	 */
	public Boolean getB117state(){
		return ((booleanState1 & B117_BIT) == B117_BIT) ? true:false; //B117
	}
	public Boolean getOL2state(){
		return ((booleanState1 & OL2_BIT) == OL2_BIT) ? false:true; //OL2, active when the bit is clear
	}
	public Boolean getSTAstate(){
		return ((booleanState2 & STA_BIT) == STA_BIT) ? true:false; //STA
	}	
	public Boolean getIDLstate(){
		return ((booleanState2 & IDL_BIT) == IDL_BIT) ? true:false; //IDL
	}		
	/**
	 * Inverted like getOLstate: true when 0x04 of booleanState2 is clear.
	 */
	public Boolean getACstate(){
		return ((booleanState2 & AC_BIT) == AC_BIT) ? false:true; //AC, active when the bit is clear
	}
	public Boolean getNSWstate(){
		return ((booleanState2 & NSW_BIT) == NSW_BIT) ? true:false; //NSW
	}		
	public Boolean getOX1state(){
		return ((booleanState2 & OX1STATE_BIT) == OX1STATE_BIT) ? true:false; //OX1
	}
	public Boolean getOX2state(){
		return ((booleanState2 & OX2STATE_BIT) == OX2STATE_BIT) ? true:false; //OX2
	}	
	public Boolean getB126state(){
		return ((booleanState2 & B126_BIT) == B126_BIT) ? true:false; //B126
	}
	public Boolean getTE1E1state(){
		return ((booleanState2 & TE1E1_BIT) == TE1E1_BIT) ? true:false; //TE1E1
	}		

	/**
	 * Unknown codes are treated as 0 and get the MPG range, unlike get_decoded_fuel_ratio, which
	 * treats unknown codes like litres per 100 km.
	 */
	public static PointF getmpgRange( int _unit){ 
		PointF ret = null;
		switch( _unit ){
		default:
		case 0: // miles per gallon
			ret = LogEntryInt.mpgRange;
			break;
		case 2: // kilometers per liters
			ret = LogEntryInt.kmlRange;
			break;
		case 1: // liters per 100km.
			ret = LogEntryInt.l100kmRange; 
			break;
		}
		return ret;
	}
	
	public static PointF getinjRange(){ 
		return LogEntryInt.injRange;
	}
	
	public static PointF getinj_dc_Range() {
		return LogEntryInt.inj_dc_Range;
	}
	
	public static PointF getignRange(){ 
		return LogEntryInt.ignRange;
	}
	
	public static PointF getiacRange(){
		return LogEntryInt.iacRange;
	}
	
	public static PointF getrpmRange(){
		return LogEntryInt.rpmRange;
	}
	
	/**
	 * VAF_METERING, OTHER_METERING and unknown codes keep the default 0..5 range that matches the
	 * ADC scaling; each other system gets the span of its decoder.
	 */
	public static PointF getvafRange(int _metringSystem){
		
		PointF range = LogEntryInt.vafRange;
		
		switch (_metringSystem){
		case MAP_METERING:
			range = LogEntryInt.mapnaRange;
			break;
		case MAPTB_METERING:
			range = LogEntryInt.maptbRange;
			break;
		case MAF_METERING:
			range = LogEntryInt.mafRange;
			break;
		case VAF_3VZFE:
			range = LogEntryInt.vaf3vzfe_Range;
			break;
		case MAP_ST025_METERING:
			range = LogEntryInt.maptb205range;
			break;
		}
		return range;
	}	
	
	/**
	 * Celsius returns the shared static range; Fahrenheit builds a new PointF on every call,
	 * converting both ends.
	 */
	public static PointF getectRange(int _unit){
		
		PointF range = LogEntryInt.ectRangeC;
		
		switch (_unit){
		case CELSIUS:
			
			break;
		case FAHR:
		default:
			range = new PointF(
					TOYOBD1Activity.celsius_to_fahr(LogEntryInt.ectRangeC.x),
					TOYOBD1Activity.celsius_to_fahr(LogEntryInt.ectRangeC.y)
					);
			break; 
		}
		return range;
	}	
	
	public static PointF gettpsRange(){ 
		return LogEntryInt.tpsRange;
	}
	
	/**
	 * MPH returns a new scaled PointF on each call; KMH and unknown codes return the shared static
	 * range.
	 */
	public static PointF getspdRange(int _unit){
		PointF range = null;
		switch ( _unit){
		case MPH:
			range =  new PointF( LogEntryInt.spdRange.x, LogEntryInt.spdRange.y * AbstractActivity.kmh_to_mph_conv); // mph
			break;
		case KMH:
		default:
			range =  LogEntryInt.spdRange; // kilometers per hour 
			break;			
		}
		return range;
	}

	/**
	 * Matches the ends of sft_curve, -20 to 20.
	 */
	public static PointF getoxRange()
	{ 
		return LogEntryInt.SFTRange;
	}
}
