/*
 * Base view group that holds the state a dashboard display draws from. That state covers the
 * lighting mode, a log-entry list, a flag icon list per data group, and day and night colors per
 * channel. It also holds the unit and correction settings. setDisplayedData copies the display
 * settings into fields and requests a new layout. GetForegroundColor picks a channel color from a
 * USE_ value and the lighting mode. onLayout places no children.
 */
package solralio.toyobd1;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.ViewGroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

	public class CustomDisplayView extends ViewGroup
	{
		//Display Modes
		public static final int TEXTDISPLAYBEHAVIOR = 0;
		public static final int TRIPCOMPUTERDISPLAY = 1;
		public static final int GAUGEDISPLAYBEHAVIOR = 2;
		public static final int AFRDISPLAYBEHAVIOR = 3;
		
		//used flags
		public static final int USE_ALL = 	0x00000000;
		/**
		 * Each USE_ value is one distinct bit, so several combine with | into mVisibilityMask; for
		 * example USE_RPM | USE_SPD is 0x88. USE_ALL is 0 and sets no bit.
		 */
		public static final int USE_INJ = 	0x00000001;
		public static final int USE_IGN = 	0x00000002;
		public static final int USE_IAC = 	0x00000004;
		public static final int USE_RPM = 	0x00000008;
		public static final int USE_VAF = 	0x00000010;
		public static final int USE_ECT = 	0x00000020;
		public static final int USE_TPS = 	0x00000040;
		public static final int USE_SPD = 	0x00000080;
		public static final int USE_OX1 = 	0x00000100;
		public static final int USE_OX2 = 	0x00000200;
		public static final int USE_MPG = 	0x00000400;
		public static final int USE_MISC = 	0x00000800;
		public static final int USE_SFT1 = 	0x00001000;
		public static final int USE_SFT2 = 	0x00002000;
		
		//stuff to draw
		protected Context ctx;
		protected int mLightingMode;				//the lighting mode: DAYTIME, otherwise night
		protected int mVisibilityMask = 0;			//used to determine which particular bunch of data we have to draw
		//invariant formatting stuff
		public SimpleDateFormat dateFormat;

		/**
		 * Created empty in the constructor; this class itself never adds entries.
		 */
		public LinkedList<LogEntryInt> mState;
		
		//status flag icons for each data group
		protected List<Flag> INJFlags;
		/**
		 * Each list is filled in the constructor with Flags numbered from 1 in the order added,
		 * paired with a drawable.
		 */
		protected List<Flag> IGNFlags;
		protected List<Flag> ECTFlags;
		protected List<Flag> TPSFlags;
		protected List<Flag> OX1Flags;
		protected List<Flag> MISCFlags;
		
		/**
		 * Day colors apply when mLightingMode is DAYTIME; the night colors apply for any other value.
		 */
		protected int day_injColor 	 = Color.BLACK;
		protected int day_ignColor 	 = Color.RED;
		/**
		 * Hex literals are packed as 0xAARRGGBB, the same int form that Color.argb builds; the
		 * leading FF makes the color opaque.
		 */
		protected int day_iacColor 	 = 0xFF7171FF;
		protected int day_rpmColor 	 = Color.argb(0xFF, 1, 80, 3);
		protected int day_vafColor 	 = Color.argb(0xFF, 166, 166, 9);
		protected int day_ectColor 	 = 0xFFFF00FF;
		protected int day_tpsColor 	 = Color.argb(0xFF, 0, 179, 179);
		protected int day_spdColor 	 = Color.argb(0xFF, 255, 43, 43);
		protected int day_ox1Color 	 = Color.argb(0xFF, 176, 88, 0);
		protected int day_ox2Color 	 = Color.argb(0xFF, 64, 64, 64);
		protected int day_mpgColor 	 = Color.argb(0xFF, 205, 149, 12);

		
		/**
		 * The night ign, iac, ect and mpg colors equal their day values; only the other channels
		 * change with the lighting mode.
		 */
		protected int night_injColor = Color.WHITE;
		protected int night_ignColor = Color.RED;
		protected int night_iacColor = 0xFF7171FF;
		protected int night_rpmColor = Color.GREEN;
		protected int night_vafColor = 0xFFFFFF00;
		protected int night_ectColor = 0xFFFF00FF;
		protected int night_tpsColor = 0xFF00FFFF;
		protected int night_spdColor = 0xFFFFAEC9;
		protected int night_ox1Color = 0xFFFF7F27;
		protected int night_ox2Color = 0xFFCCCCCC;
		protected int night_mpgColor = Color.argb(0xFF, 205, 149, 12);
		
		
		protected Boolean useUKGallon = Boolean.valueOf(false); //use MPG UK
		protected float	  speedCorrection = 1.00F;			//overall speed correction
		protected int	  tpsType = 0;
		protected int	  spdUnit = LogEntryInt.KMH;			//MPH vs KMH
		protected int	  ectUnit = LogEntryInt.CELSIUS;		//FAHR vs CELSIUS
		protected int	  flagInversion = EngineSpecConfig.FLAG_PRESET_def;	
		/**
		 * Set to 1 or 0 by setDisplayedData from InjDisplay.
		 */
		protected int	  injUnit = 0;
		protected int 	  meteringSystem = 0;
		protected int 	  fuelMPGMode = 0;
		protected int     InjDisplay = EngineSpecConfig.INJ_PRESET_def;
		protected int	  distr_offset = 0;					//distributor signal offset correction
		
		/**
		 * Starts in daytime mode with an empty log, then fills the six flag lists; flag numbers
		 * restart at 1 in every group.
		 */
		public CustomDisplayView(Context context)
		{
			super(context);
			
			ctx = context;
			
			mLightingMode = AbstractActivity.DAYTIME;
			
			// Uses the default locale; each field is two digits, with hyphens between year, month,
			// day, hour and minute.
			dateFormat = new SimpleDateFormat("yy-MM-dd-HH-mm");

			mState = new LinkedList<LogEntryInt>();
			
			INJFlags = new ArrayList<Flag>();
			Flag fASE = new Flag(1, R.drawable.ase);
			INJFlags.add(fASE);
			Flag fAE  = new Flag(2, R.drawable.ae);
			INJFlags.add(fAE);
			Flag fOL = new Flag(3, R.drawable.ol);
			INJFlags.add(fOL);
			// Same drawable as the MISC group's flag 7, created below.
			Flag fB117INJ = new Flag(4, R.drawable.b117);
			INJFlags.add(fB117INJ);
			
			IGNFlags = new ArrayList<Flag>();
			Flag fKNK = new Flag(1, R.drawable.knk);
			IGNFlags.add(fKNK);
			
			ECTFlags = new ArrayList<Flag>();
			Flag fWU = new Flag(1, R.drawable.wu);
			ECTFlags.add(fWU);
			Flag fFanIsOn = new Flag(2, R.drawable.fanon);
			ECTFlags.add(fFanIsOn);
			Flag fFanShouldBe = new Flag(3, R.drawable.fannoton);
			ECTFlags.add(fFanShouldBe);
			
			TPSFlags = new ArrayList<Flag>();
			Flag fIDL = new Flag(1, R.drawable.idl);
			TPSFlags.add(fIDL);
			
			OX1Flags = new ArrayList<Flag>();
			Flag fOXL = new Flag(1, R.drawable.oxl);
			OX1Flags.add(fOXL);
			Flag fOXR = new Flag(2, R.drawable.oxr);
			OX1Flags.add(fOXR);
			
			MISCFlags = new ArrayList<Flag>(); 
			Flag fSTA = new Flag(1, R.drawable.sta);
			MISCFlags.add(fSTA); //1 STA
			Flag fNSW = new Flag(2, R.drawable.nsw);
			MISCFlags.add(fNSW); //2 NSW
			Flag fTE1E1 = new Flag(3, R.drawable.te1e1);
			MISCFlags.add(fTE1E1); //3 TE1E1
			Flag fAC = new Flag(4, R.drawable.ac);
			MISCFlags.add(fAC);			//4 AC
			
			Flag fB112 = new Flag(5, R.drawable.b112);
			MISCFlags.add(fB112);		//5 B112
			Flag fB113 = new Flag(6, R.drawable.b113);
			MISCFlags.add(fB113);		//6 B113
			Flag fB117 = new Flag(7, R.drawable.b117);
			MISCFlags.add(fB117);		//7 B117
			Flag fB126 = new Flag(8, R.drawable.b126);
			MISCFlags.add(fB126);		//8 B126
		}
		/**
		 * Static, so the platform level can be tested without an instance; true on API level 17
		 * and above.
		 */
		static boolean isSDK17() {
			return (Build.VERSION.SDK_INT >= 17);
		}
		
		/**
		 * Only stores the mode: it neither invalidates nor relayouts, so new colors show once
		 * GetForegroundColor is next called and the view is redrawn.
		 */
		protected void SetLightingMode(int _mode)
		{
			mLightingMode = _mode;
		}
		
		/**
		 * _ID must be exactly one USE_ bit. USE_ALL, USE_MISC or combined bits match no case and
		 * return -1, which as an ARGB int is 0xFFFFFFFF, opaque white.
		 */
		protected int GetForegroundColor(int _ID)
		{
			int Color = -1;
			
			switch(_ID)
			{
				case USE_INJ:
					Color = (this.mLightingMode == AbstractActivity.DAYTIME) ? this.day_injColor : this.night_injColor;
					break;
				case USE_IGN:
					Color = (this.mLightingMode == AbstractActivity.DAYTIME) ? this.day_ignColor : this.night_ignColor;
					break;
				case USE_IAC:
					Color = (this.mLightingMode == AbstractActivity.DAYTIME) ? this.day_iacColor : this.night_iacColor;
					break;
				case USE_RPM:
					Color = (this.mLightingMode == AbstractActivity.DAYTIME) ? this.day_rpmColor : this.night_rpmColor;
					break;
				case USE_VAF:
					Color = (this.mLightingMode == AbstractActivity.DAYTIME) ? this.day_vafColor : this.night_vafColor;
					break;	
				case USE_ECT:
					Color = (this.mLightingMode == AbstractActivity.DAYTIME) ? this.day_ectColor : this.night_ectColor;
					break;
				case USE_TPS:
					Color = (this.mLightingMode == AbstractActivity.DAYTIME) ? this.day_tpsColor : this.night_tpsColor;
					break;
				case USE_SPD:
					Color = (this.mLightingMode == AbstractActivity.DAYTIME) ? this.day_spdColor : this.night_spdColor;
					break;
				case USE_OX1:
					Color = (this.mLightingMode == AbstractActivity.DAYTIME) ? this.day_ox1Color : this.night_ox1Color;
					break;
				case USE_OX2:
					Color = (this.mLightingMode == AbstractActivity.DAYTIME) ? this.day_ox2Color : this.night_ox2Color;
					break;
				case USE_MPG:
					Color = (this.mLightingMode == AbstractActivity.DAYTIME) ? this.day_mpgColor : this.night_mpgColor;
					break;
				case USE_SFT1:
					// SFT1 and SFT2 reuse the OX1 and OX2 colors, so a fuel trim is drawn in the
					// color of its matching oxygen channel.
					Color = (this.mLightingMode == AbstractActivity.DAYTIME) ? this.day_ox1Color : this.night_ox1Color;
					break;
				case USE_SFT2:
					Color = (this.mLightingMode == AbstractActivity.DAYTIME) ? this.day_ox2Color : this.night_ox2Color;
					break;
	
			}
			
			return Color;
		}
		
		public Context GetContext()
		{
			return ctx;
		}
		
		/**
		 * _useMPH and _useFahr are unboxed in the if tests, so a null for either throws
		 * NullPointerException after the earlier fields are already set. _useUKGallon is stored as
		 * given, null included.
		 */
		public void setDisplayedData(int _metering, Boolean _useMPH, Boolean _useFahr, int _visibilityMask,
				 Boolean _useUKGallon, int _mpgMode, int _tpsType, float _speedCorrection, int _InjDisplay,
				 int _flagInvert, int _distr_offset)
		{
			
			this.InjDisplay = _InjDisplay;
			
			this.mVisibilityMask = _visibilityMask;
			
			this.meteringSystem	 = _metering;
			
			this.useUKGallon = _useUKGallon;
			
			this.fuelMPGMode = _mpgMode;
			
			this.tpsType = _tpsType;
			
			this.speedCorrection = _speedCorrection;
			
			this.flagInversion = _flagInvert;
			
			this.distr_offset = _distr_offset;
			
			// Each unit is reset before the test, so a false argument clears an earlier MPH or
			// FAHR.
			this.spdUnit = LogEntryInt.KMH;
			
			if(_useMPH)
			{
					
				this.spdUnit = LogEntryInt.MPH;			
					
			}
			
			this.ectUnit = LogEntryInt.CELSIUS;
			
			if(_useFahr)
			{
					
				this.ectUnit = LogEntryInt.FAHR;			
					
			}
			
			// injUnit is 1 only when InjDisplay is exactly 1; every other value leaves it 0.
			this.injUnit = 0;
			
			if(this.InjDisplay == 1){
				
				this.injUnit = 1;
				
			}
			
			// Schedules a new measure and layout pass, so the view is laid out again under the new
			// settings.
			this.requestLayout();
		
		}
		
		
		/**
		 * Required because ViewGroup declares onLayout abstract; the empty body leaves any child
		 * views unpositioned.
		 */
		@Override
		protected  void onLayout(final boolean changed, final int l, final int t, final int r, final int b)
		{
			
		}
		
		
	}
