/*
 * Holds which of twelve display groups are switched on, and moves that set between an object and
 * the app's "TOYOBD1" shared preferences. readFromPreferences builds a preset from twelve stored
 * booleans, using the *_def defaults when a key is missing, and saveToPreferences writes the same
 * twelve keys back. The key strings are the only link to stored data, so renaming one makes its
 * old value fall back to the default.
 */
package solralio.toyobd1;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

public class displayPreset {
	// preferences
	public static boolean INJ_PRESET_def=true;
	public static boolean IAC_PRESET_def=true;
	public static boolean IGN_PRESET_def=true;
	public static boolean RPM_PRESET_def=true;
	public static boolean VAF_PRESET_def=true;
	public static boolean ECT_PRESET_def=true;
	public static boolean TPS_PRESET_def=true;
	public static boolean SPDDATA_PRESET_def=true;
	public static boolean OX_PRESET_def=true;
	public static boolean MPG_PRESET_def=true;
	public static boolean MISC_PRESET_def=true;
	public static boolean SFT_PRESET_def=true;
	// preference keys
	public static String INJ_PRESET="SHOW_INJ";
	public static String IAC_PRESET="SHOW_IAC";
	public static String IGN_PRESET="SHOW_IGN";
	public static String RPM_PRESET="SHOW_RPM";
	public static String VAF_PRESET="SHOW_VAF";
	public static String ECT_PRESET="SHOW_ECT";
	public static String TPS_PRESET="SHOW_TPS";
	public static String SPDDATA_PRESET="SHOW_SDPDATA";
	public static String OX_PRESET="SHOW_OX";
	public static String SFT_PRESET="SHOW_SFT";
	public static String MPG_PRESET="SHOW_MPG";
	public static String MISC_PRESET="SHOW_MISC";
	public String mname;
	public Boolean mINJ,mIAC,mIGN,mRPM,mVAF,mECT,mTPS,mSPD,mOX1,mMPG,mMisc,mSFT;
	/**
	 * Arguments come in the order INJ, IGN, IAC, which differs from the field order;
	 * readFromPreferences passes bIGN before bIAC to match it.
	 */
	displayPreset(String _name, Boolean _INJ,
			Boolean _IGN,
			Boolean _IAC,
			Boolean _RPM,
			Boolean _VAF,
			Boolean _ECT,
			Boolean _TPS,
			Boolean _SPD,
			Boolean _OX1,
			Boolean _MPG,
			Boolean _misc,
			Boolean _SFT){
		mname=_name;mINJ=_INJ;mIAC=_IAC;mIGN=_IGN;mRPM=_RPM;mVAF=_VAF;
		mECT=_ECT;mTPS=_TPS;mSPD=_SPD;mOX1=_OX1;mMPG=_MPG;mMisc=_misc;mSFT=_SFT;
    }
	/**
	 * Leaves every flag null, so such a preset cannot be saved until all twelve flags are set,
	 * because saving unboxes each one and a null throws NullPointerException.
	 */
	displayPreset(){
    }
	/**
	 * Compares only the twelve flags and ignores mname, so presets with different names but the
	 * same flags match; it takes a displayPreset, so it is an overload rather than an override of
	 * Object.equals.
	 */
	public boolean equals(displayPreset o){
		return (mINJ==o.mINJ)&&(mIGN==o.mIGN)&&(mIAC==o.mIAC)&&(mRPM==o.mRPM) &&
			(mVAF==o.mVAF)&&(mECT==o.mECT)&&(mTPS==o.mTPS)&&(mSPD==o.mSPD) &&
			(mOX1==o.mOX1)&&(mMPG==o.mMPG)&&(mMisc==o.mMisc)&&(mSFT==o.mSFT);
	}
	//////////////// preference storage
	public static displayPreset readFromPreferences(Context _ctx){
		// stored parameters
		SharedPreferences myPreferences=_ctx.getSharedPreferences("TOYOBD1", 0);
		Boolean bINJ=myPreferences.getBoolean(INJ_PRESET, INJ_PRESET_def);
		Boolean bIGN=myPreferences.getBoolean(IGN_PRESET, IGN_PRESET_def);
		Boolean bIAC=myPreferences.getBoolean(IAC_PRESET, IAC_PRESET_def);
		Boolean bRPM=myPreferences.getBoolean(RPM_PRESET, RPM_PRESET_def);
		Boolean bVAF=myPreferences.getBoolean(VAF_PRESET, VAF_PRESET_def);
		Boolean bECT=myPreferences.getBoolean(ECT_PRESET, ECT_PRESET_def);
		Boolean bTPS=myPreferences.getBoolean(TPS_PRESET, TPS_PRESET_def);
		Boolean bSPD=myPreferences.getBoolean(SPDDATA_PRESET, SPDDATA_PRESET_def);
		Boolean bOX=myPreferences.getBoolean(OX_PRESET, OX_PRESET_def);
		Boolean bMPG=myPreferences.getBoolean(MPG_PRESET, MPG_PRESET_def);
		Boolean bMisc=myPreferences.getBoolean(MISC_PRESET, MISC_PRESET_def);
		Boolean bSFT=myPreferences.getBoolean(SFT_PRESET, SFT_PRESET_def);
		// The name is left empty because only the flags are stored.
		displayPreset fromPref=new displayPreset("",bINJ,bIGN,bIAC,bRPM,bVAF,bECT,bTPS,bSPD,bOX,bMPG,bMisc,bSFT);
		return fromPref;
	}
	
	public void saveToPreferences(Context _ctx){
		SharedPreferences myPreferences=_ctx.getSharedPreferences("TOYOBD1", 0);
		SharedPreferences.Editor editor=myPreferences.edit();
	    editor.putBoolean(INJ_PRESET, mINJ);
	    editor.putBoolean(IGN_PRESET, mIGN);
	    editor.putBoolean(IAC_PRESET, mIAC);
	    editor.putBoolean(RPM_PRESET, mRPM);
	    editor.putBoolean(VAF_PRESET, mVAF);
	    editor.putBoolean(ECT_PRESET, mECT);
	    editor.putBoolean(TPS_PRESET, mTPS);
	    editor.putBoolean(SPDDATA_PRESET, mSPD);
	    editor.putBoolean(OX_PRESET, mOX1);
	    editor.putBoolean(MPG_PRESET, mMPG);
	    editor.putBoolean(MISC_PRESET, mMisc);
	    editor.putBoolean(SFT_PRESET, mSFT);
	    // commit writes to storage before it returns, unlike apply.
	    editor.commit();
	    // Blocks the calling thread for a further 500 ms after the write.
	    SystemClock.sleep(500);	    
	}
	
}
