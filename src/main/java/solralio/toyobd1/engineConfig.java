/*
 * Describes one engine setup: an ID, name, metering type, cylinder count, size, event count, TPS
 * and injector display modes, whether the second oxygen sensor is shown, and a mask of inversion
 * flags. The static get*Strings methods return localized labels, and their array positions are the
 * index values stored in mmetering, tps and inj, so the two orders must stay in step. No setters
 * are shown, so an instance keeps the values it was built with.
 */
package solralio.toyobd1;

import android.content.Context;

public class engineConfig {
	/**
	 * Each flag is a power of two so several can be OR-ed into inversionMask. For example,
	 * invKNK|invIDL is 16|512 = 528, and a flag is set when mask & flag is non-zero.
	 */
	public static int invCoolant=1,
			invASE=1,
			invWU=2,
			invB112=4,
			invB113=8,
			invKNK=16,
			invOL=32,
			invAE=64,
			invB117=128,
			invSTA=256,
			invIDL=512,
			invAC=1024,
			invNSW=2048,
			invOX1=4096,
			invOX2=8192,
			invB126=16384,
			invSELFDIAG=32768;

    private static String[] szmetering;
    private static String[] szCLT;
    private static String[] szINJ;
    private static String[] szTPS;

    public static String[] getMeteringStrings(Context _ctx){
        // Rebuilt on every call from the given context's resources. Position 0 is vane air flow
        // and position 6 is the ST 205 MAP sensor, in the same order as listed at mmetering.
        szmetering=new String[]{ 
        		_ctx.getString(R.string.enginespec_meter_vaf),
        		_ctx.getString(R.string.enginespec_meter_mapna),
        		_ctx.getString(R.string.enginespec_meter_mapturbo),
        		_ctx.getString(R.string.enginespec_meter_maf),
        		_ctx.getString(R.string.enginespec_meter_other),
        		_ctx.getString(R.string.enginespec_meter_3vzfe),
        		_ctx.getString(R.string.enginespec_meter_mapst205)
        };
        return szmetering;
    }
    
    public static String[] getCLTStrings(Context _ctx){
        szCLT=new String[]{ 
        		_ctx.getString(R.string.enginespec_temp_sensor_common),
        		_ctx.getString(R.string.enginespec_temp_sensor_lexus)
        };
        return szCLT;
    }
    
    public static String[] getINJtrings(Context _ctx){
        // Index 0 shows injection in ms and index 1 as duty percent, matching inj.
        szINJ=new String[]{ 
        		_ctx.getString(R.string.enginespec_inj_ms),
        		_ctx.getString(R.string.enginespec_inj_dc)
        };
        return szINJ;
    }
    
    public static String[] getTPSStrings(Context _ctx){
        // Index 0 is the analog sensor and index 1 the throttle switches, matching tps.
        szTPS=new String[]{
        		_ctx.getString(R.string.enginespec_tps_analog),
        		_ctx.getString(R.string.enginespec_tps_switches)
        };
        return szTPS;
    }

	private int ID,
		mmetering, //array index for:
		//0 Vane Air Flow meter
		//1 MAP N/A
		//2 MAP Turbo
		//3 Generic MAF meter
		//4 other metering
		//5 3VZ-FE
		//6 MAP ST 205 sensor
		mcyl, // number of cylinders
		msize,
		mevents,
		tps;//[1] - closed/opened throttle switches
		//[0] - analog TPS sensor
    private int inj; //[0] - ms
    //[1] - on-duty %
	private int inversionMask;
	private String name;
	private Boolean showOx2;
    engineConfig(int _ID, String _name,int _metering, 
			int _cyl, int _size, int _events, 
			Boolean _showOx2,
			int _tpsType,
			int _inj,
			int _flagMask){
    	ID=_ID;
    	name=_name;
    	mmetering=_metering;
    	mcyl=_cyl;
    	msize=_size;
    	mevents=_events;
    	showOx2=_showOx2;
		tps=_tpsType;
		inj=_inj;
		inversionMask=_flagMask;
    }

    /**
     * Builds an empty config for the given ID: all numbers and the mask are zero, the name is
     * empty, and the second oxygen sensor is shown.
     */
    engineConfig(int _ID){
    	ID=_ID;
    	mmetering=0;
    	mcyl=0;
    	msize=0;
    	mevents=0;
    	name="";
    	showOx2=true;
		tps=0;
		inj=0;
		inversionMask=0;
    }
    public int getID(){
    	return ID;
    }

	public int getInj(){return inj;}
	public int getTps(){return tps;}
    public String getName(){
    	return name;
    }
    public int getMetering(){
    	return mmetering;
    }
    public int getCyl(){
    	return mcyl;
    }
    public int getSize(){
    	return msize;
    }
    public int getEvents(){
    	return mevents;
    }
    public Boolean getShowOx2(){
    	return showOx2;
    }
	public int getInversionMask(){
		return inversionMask;
	}
}
