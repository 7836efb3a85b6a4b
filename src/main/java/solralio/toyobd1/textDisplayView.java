/*
 * Shows engine readings as a grid of gauge tiles, one CustomImageButton per reading, each
 * identified by a single USE_* value. The constructor builds the tiles in a fixed order, which is
 * also their layout order, and adds a KSView scope last. On each onDraw the newest LogEntryInt in
 * mState is decoded and written into the fields of every tile whose bit is set in mVisibilityMask,
 * and the tiles then draw themselves as child views. onLayout hides tiles whose bits are clear and
 * splits the area into a two-row or two-column grid, or gives one tile the whole area. The scope
 * copies the USE_MISC tile's visibility and, when it is laid out, that tile's bounds.
 */
package solralio.toyobd1;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Handler;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Dashboard of CustomImageButton tiles, one per engine reading, each keyed by a single-bit ID that
 * is tested against mVisibilityMask. The KSView scope is drawn over the USE_MISC tile.
 */
public class textDisplayView extends CustomDisplayView {

	/**
	 * Handed to every tile at construction; the code here uses it for nothing else.
	 */
	private final Handler mHandler;

	/**
	 * Tiles in insertion order; onLayout places them in this order and findButton searches it from
	 * the start.
	 */
	private List<CustomImageButton> mButtons;

	/**
	 * 0 selects the tiled layout. Any other value is compared with each tile's mVisibilityMask in
	 * onLayout; the matching tile fills the view and all others are hidden.
	 */
	public int mFullscreenView = 0;

	/**
	 * Read in onDraw: 1 sets bit 2 and 2 sets bit 4 of the ECT tile's ImageVisibilityMask, and
	 * other values add neither.
	 */
	public int fanState;

	/**
	 * Scope overlaid on the USE_MISC tile and fed by UpdateKSDisplay.
	 */
	public KSView genPurposeScope;

	/**
	 * Each tile gets its flags, a tag string, its ID, label, unit, day and night colors, a
	 * behavior constant, gauge parameters, optional MUParameters and the handler. A fresh
	 * GaugeParameters object is built for each tile that has one, so no two tiles share one.
	 */
	public textDisplayView(final Context context, Handler _handle) {

		super(context);

		mHandler = _handle;

		CustomImageButton.GaugeParameters gParam;
		CustomImageButton.MUParameters mParam;

		this.mButtons = new ArrayList<CustomImageButton>();

		CustomImageButton tempButton;

		// Injector PW (Time)

		mParam = new CustomImageButton.MUParameters();
		// MUParameters name a preference, its default and the values it may take; tiles built with
		// null for this argument get none.
		mParam.shPrefName = EngineSpecConfig.INJ_PRESET;
		mParam.shDefIValue = EngineSpecConfig.INJ_PRESET_def;
		mParam.possibleIValues = new int[] { 0, 1 };

		gParam = new CustomImageButton.GaugeParameters();
		gParam.gaugeTitle = "Ms";
		// Starting gauge only: onDraw rebuilds and applies this tile's parameters through
		// UpdateGaugeParams on every frame in which the tile is enabled.
		gParam.range = new PointF(0, 32);
		gParam.labelSteps = 4;
		gParam.fontSize = 0.08F;
		gParam.nickSteps = 8;

		tempButton = new CustomImageButton(context, INJFlags, "TDV_INJ", USE_INJ,
				"INJ", "MS", day_injColor,
				night_injColor, TEXTDISPLAYBEHAVIOR, gParam, mParam,
				mHandler);
		mButtons.add(tempButton);

		// Ignition advance

		gParam = new CustomImageButton.GaugeParameters();
		gParam.gaugeTitle = context.getString(R.string.main_ign_unit); 
		gParam.range = new PointF(-50, 20);
		gParam.labelSteps = 10;

		tempButton = new CustomImageButton(context, IGNFlags, "TDV_IGN", USE_IGN,
				"IGN", context.getString(R.string.main_ign_unit), 
				day_ignColor,
				night_ignColor, TEXTDISPLAYBEHAVIOR, gParam, null, mHandler);
		mButtons.add(tempButton);

		// IAC Valve
		gParam = new CustomImageButton.GaugeParameters();
		gParam.gaugeTitle = "Iac %";
		gParam.range = new PointF(0, 100);
		gParam.labelSteps = 10;
		gParam.fontSize = 0.05F;

		tempButton = new CustomImageButton(context, null, "TDV_IAC", USE_IAC, "IAC",
				"%", day_iacColor,
				night_iacColor, TEXTDISPLAYBEHAVIOR, gParam, null, mHandler);
		mButtons.add(tempButton);

		// RPM
		gParam = new CustomImageButton.GaugeParameters();
		gParam.gaugeTitle = "Rpm";
		// The range is in thousands of RPM because onDraw sets floatValue to rpm / 1000, so 7 on
		// the gauge stands for 7000 RPM.
		gParam.range = new PointF(0, 7);
		gParam.labelSteps = 1;
		gParam.fontSize = 0.08F;

		tempButton = new CustomImageButton(context, null, "TDV_RPM", USE_RPM, "",
				"RPM", day_rpmColor,
				night_rpmColor, TEXTDISPLAYBEHAVIOR, gParam, null, mHandler);
		mButtons.add(tempButton);

		// VAF Valves
		mParam = new CustomImageButton.MUParameters();
		mParam.shPrefName = EngineSpecConfig.METERING_PRESET;
		mParam.shDefIValue = EngineSpecConfig.METERING_PRESET_def;
		mParam.possibleIValues = new int[] { 0, 1, 2, 3, 4, 5 };

		gParam = new CustomImageButton.GaugeParameters();
		gParam.gaugeTitle = "Vaf V";
		gParam.range = LogEntryInt.getvafRange(LogEntryInt.VAF_METERING);
		gParam.labelSteps = 1;
		gParam.fontSize = 0.08F;

		tempButton = new CustomImageButton(context, null, "TDV_VAF", USE_VAF, "VAF",
				"V", day_vafColor,
				night_vafColor, TEXTDISPLAYBEHAVIOR, gParam, mParam,
				mHandler);
		mButtons.add(tempButton);

		// Temperature
		mParam = new CustomImageButton.MUParameters();
		mParam.shPrefName = "fahrenheit";
		mParam.shDefBValue = false;
		mParam.possibleBValues = new Boolean[] { false, true };

		gParam = new CustomImageButton.GaugeParameters();
		gParam.gaugeTitle = "Temp. C";
		gParam.range = new PointF(0, 180);
		gParam.labelSteps = 10;

		tempButton = new CustomImageButton(context, ECTFlags, "TDV_ECT", USE_ECT,
				"ECT", "C", day_ectColor,
				night_ectColor, TEXTDISPLAYBEHAVIOR, gParam, mParam,
				mHandler);
		mButtons.add(tempButton);

		// TPS
		gParam = new CustomImageButton.GaugeParameters();
		gParam.gaugeTitle = "Tps Deg.";
		gParam.range = LogEntryInt.gettpsRange();
		gParam.labelSteps = 10;
		gParam.fontSize = 0.08F;
		gParam.nickSteps = 2;

		tempButton = new CustomImageButton(context, TPSFlags, "TDV_TPS", USE_TPS,
				"TPS", "deg.", day_tpsColor,
				night_tpsColor, TEXTDISPLAYBEHAVIOR, gParam, null, mHandler);
		mButtons.add(tempButton);

		// SPEED
		mParam = new CustomImageButton.MUParameters();
		mParam.shPrefName = "spdMPH";
		mParam.shDefBValue = false;
		mParam.possibleBValues = new Boolean[] { false, true };

		gParam = new CustomImageButton.GaugeParameters();
		gParam.gaugeTitle = "Kmh";
		gParam.range = new PointF(0, 260);
		gParam.labelSteps = 20;
		gParam.nickSteps = 10;

		tempButton = new CustomImageButton(context, null, "TDV_SPD", USE_SPD,
				"SPD", "KMH", day_spdColor,
				night_spdColor, TEXTDISPLAYBEHAVIOR, gParam, mParam,
				mHandler);
		mButtons.add(tempButton);

		// 02 Sensor 1 
		tempButton = new CustomImageButton(context, OX1Flags, "TDV_OX1", USE_OX1,
				"OX1", " ", day_ox1Color,
				night_ox1Color, AFRDISPLAYBEHAVIOR, null, null, mHandler);
		// The OX tiles use AFRDISPLAYBEHAVIOR with no gauge or MUParameters; onDraw only sets
		// their ImageVisibilityMask.
		mButtons.add(tempButton);

		// The STFT tiles share the OX range and reuse their sensor's day and night colors.
		gParam = new CustomImageButton.GaugeParameters();
		gParam.gaugeTitle = "Stft 1 %";
		gParam.range = LogEntryInt.getoxRange();
		gParam.labelSteps = 5;
		gParam.fontSize = 0.08F;

		tempButton = new CustomImageButton(context, null, "TDV_SFT1", USE_SFT1,
				"STFT 1", "%", day_ox1Color,
				night_ox1Color, TEXTDISPLAYBEHAVIOR, gParam, null, mHandler);
		mButtons.add(tempButton);

		// 02 Sensor 2 
		tempButton = new CustomImageButton(context, OX1Flags, "TDV_OX2", USE_OX2,
				"OX2", " ", day_ox2Color,
				night_ox2Color, AFRDISPLAYBEHAVIOR, null, null, mHandler);
		mButtons.add(tempButton);

		gParam = new CustomImageButton.GaugeParameters();
		gParam.gaugeTitle = "Stft 2 %";
		gParam.range = LogEntryInt.getoxRange();
		gParam.labelSteps = 5;
		gParam.fontSize = 0.08F;

		tempButton = new CustomImageButton(context, null, "TDV_SFT2", USE_SFT2,
				"STFT 2", "%", day_ox2Color,
				night_ox2Color, TEXTDISPLAYBEHAVIOR, gParam, null, mHandler);
		mButtons.add(tempButton);

		// Fuel Ratio
		mParam = new CustomImageButton.MUParameters();
		mParam.shPrefName = "FuelMode";
		mParam.shDefIValue = 0;
		// An int preference with three allowed values; onDraw switches on fuelMPGMode among MPG,
		// L100KM and KM1L to pick the gauge.
		mParam.possibleIValues = new int[] { 0, 1, 2 };

		gParam = new CustomImageButton.GaugeParameters();
		gParam.gaugeTitle = "Mpg";
		gParam.range = LogEntryInt.getmpgRange(DisplayConfiguration.MPG);
		gParam.labelSteps = 5;
		gParam.fontSize = 0.08F;

		tempButton = new CustomImageButton(context, null, "TDV_MPG", USE_MPG, "",
				"MPG", day_mpgColor,
				night_mpgColor, TEXTDISPLAYBEHAVIOR, gParam, mParam,
				mHandler);
		mButtons.add(tempButton);

		// MISC DATA

		tempButton = new CustomImageButton(context, MISCFlags, "TDV_MISC", USE_MISC, "", "", -1, -1, TEXTDISPLAYBEHAVIOR,
				null, null, mHandler);
		// The MISC tile passes -1 for both colors and has no gauge; what it shows is the flag bits
		// set in onDraw, with the scope laid over it.
		mButtons.add(tempButton);

		// Tiles become children in list order, before the scope is added.
		for (CustomImageButton btn : mButtons)
			this.addView(btn);

		// Receives data only through UpdateKSDisplay. Its visibility and bounds follow the
		// USE_MISC tile.
		genPurposeScope = new KSView(context, 1);
		addView(genPurposeScope);

	}

	/**
	 * Linear search for the tile whose ID equals _ID exactly, not one that merely shares a bit, so
	 * a combined mask such as USE_INJ | USE_IGN finds nothing and null is returned. onDraw calls
	 * this for every field it sets, and each call walks the list from the start.
	 */
	CustomImageButton findButton(int _ID) {

		CustomImageButton btn = null;
		Iterator<CustomImageButton> iter = mButtons.iterator();

		while (iter.hasNext()) {
			btn = iter.next();
			if (btn.mVisibilityMask == _ID)
				return btn;
		}
		return null;

	}

	/**
	 * Applies the mode to this view and then to every tile; the scope is not given the mode here.
	 */
	@Override
	public void SetLightingMode(int _mode) {
		super.SetLightingMode(_mode);

		for (CustomImageButton btn : mButtons) {
			btn.SetLightingMode(_mode);
		}

	}

	/**
	 * Tiles are invalidated along with this view only when isSDK17() returns true; otherwise this
	 * call invalidates only this view.
	 */
	@Override
	public void invalidate() {
		super.invalidate();
		if (isSDK17()) {
			for (CustomImageButton btn : mButtons) {
				btn.invalidate();
			}
		}
	}

	/**
	 * Draws nothing beyond the superclass. It copies decoded values from the newest log entry into
	 * the tiles' fields, which the tiles use when they draw. Only tiles whose bit is set in
	 * mVisibilityMask are updated, so a disabled tile keeps its last values.
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		// Both return paths restore, which balances this save.
		canvas.save();

		// With no entry there is nothing to decode, and the tiles keep whatever they showed
		// before.
		if ((mState == null) || (mState.size() == 0)) {
			canvas.restore();
			return;
		}

		// Each flag is true only when all bits of its engineConfig mask are set in flagInversion;
		// a true flag flips the matching switch state before it is shown.
		Boolean invB112 = ((flagInversion & engineConfig.invB112) == engineConfig.invB112) ? true
				: false;
		Boolean invB113 = ((flagInversion & engineConfig.invB113) == engineConfig.invB113) ? true
				: false;
		Boolean invB117 = ((flagInversion & engineConfig.invB117) == engineConfig.invB117) ? true
				: false;
		Boolean invAC = ((flagInversion & engineConfig.invAC) == engineConfig.invAC) ? true
				: false;
		Boolean invNSW = ((flagInversion & engineConfig.invNSW) == engineConfig.invNSW) ? true
				: false;
		Boolean invB126 = ((flagInversion & engineConfig.invB126) == engineConfig.invB126) ? true
				: false;
		Boolean invClt = ((flagInversion & engineConfig.invCoolant) == engineConfig.invCoolant) ? true
				: false;
		float val;

		// Only the newest entry is read; older entries in mState are ignored here.
		LogEntryInt bData = mState.getFirst();

		//
		// Injector pulse width when InjDisplay is 0, otherwise injector duty
		// cycle percent.
		//

		if ((mVisibilityMask & USE_INJ) != 0) {
			// The gauge parameters are rebuilt on every draw, so a change of InjDisplay shows up
			// on the next frame without rebuilding the tile.
			if (InjDisplay == 0) {

				CustomImageButton.GaugeParameters injParam = new CustomImageButton.GaugeParameters();
				injParam.gaugeTitle = ctx.getString(R.string.main_inj_unit);
				injParam.range = new PointF(0, 32);
				injParam.labelSteps = 4;
				injParam.nickSteps = 8;
				injParam.fontSize = 0.08F;

				findButton(USE_INJ).UpdateGaugeParams(injParam);

				val = bData.get_decoded_inj();

				findButton(USE_INJ).textValue = TOYOBD1Activity.fmt(val);
				findButton(USE_INJ).floatValue = val;
				findButton(USE_INJ).textUnit = ctx
						.getString(R.string.main_inj_unit);
			} else {

				CustomImageButton.GaugeParameters injParam = new CustomImageButton.GaugeParameters();
				injParam.gaugeTitle = ctx
						.getString(R.string.main_iac_unit);
				injParam.range = new PointF(0, 100);
				injParam.labelSteps = 10;

				findButton(USE_INJ).UpdateGaugeParams(injParam);

				val = bData.get_decoded_inj_duty_cycle();

				findButton(USE_INJ).textValue = TOYOBD1Activity.fmt(val);
				findButton(USE_INJ).floatValue = val;
				findButton(USE_INJ).textUnit = ctx
						.getString(R.string.main_iac_unit);

			}

			// Icon bits are rebuilt from zero on each draw: 1 ASE, 2 AE, 4 OL, and 8 for
			// getOL2state after invB117 is applied. For example, AE and OL active with the rest
			// off gives 6.
			findButton(USE_INJ).ImageVisibilityMask = 0;

			Boolean bASE = bData.getASEstate();

			if (bASE)
				findButton(USE_INJ).ImageVisibilityMask |= 1;

			Boolean bAE = bData.getAEstate();

			if (bAE)
				findButton(USE_INJ).ImageVisibilityMask |= 2;

			Boolean bOL = bData.getOLstate();

			if (bOL)
				findButton(USE_INJ).ImageVisibilityMask |= 4;

			Boolean b117 = bData.getOL2state();

			if (invB117)
				b117 = !b117;

			if (b117)
				findButton(USE_INJ).ImageVisibilityMask |= 8;

		}

		if ((mVisibilityMask & USE_IGN) != 0) {

			Boolean bKNK = bData.getKNKstate();

			// There is a single icon bit, set or cleared outright, so no stale bit survives.
			if (bKNK)
				findButton(USE_IGN).ImageVisibilityMask = 1;
			else
				findButton(USE_IGN).ImageVisibilityMask = 0;

			// distr_offset is added before display. A positive result gets an explicit "+", so 12
			// shows as "+" followed by fmt_single(12), while 0 gets no prefix and negatives keep
			// only their own sign.
			val = bData.get_decoded_ign() + distr_offset;
			findButton(USE_IGN).textValue = "";
			if (val > 0)
				findButton(USE_IGN).textValue = "+";
			findButton(USE_IGN).textValue += TOYOBD1Activity.fmt_single(val);
			findButton(USE_IGN).floatValue = val;

		}

		if ((mVisibilityMask & USE_IAC) != 0) {

			val = bData.get_decoded_iac();

			findButton(USE_IAC).textValue = TOYOBD1Activity.fmt(val);
			findButton(USE_IAC).floatValue = val;

		}

		if ((mVisibilityMask & USE_RPM) != 0) {
			// For example, 3500 RPM shows the text 3500 and puts the needle at 3.5 on the 0..7
			// gauge.
			int rpm = bData.get_decoded_rpm();
			findButton(USE_RPM).textValue = Integer.toString(rpm);
			findButton(USE_RPM).floatValue = (float) rpm / 1000.0F;
		}

		if ((mVisibilityMask & USE_VAF) != 0) {
			// Each metering system sets its own title, range, label step and unit, then decodes
			// with the same constant. A meteringSystem that matches no case leaves the tile as it
			// was.
			switch (meteringSystem) {
			case LogEntryInt.VAF_METERING:

				CustomImageButton.GaugeParameters vafParam = new CustomImageButton.GaugeParameters();
				vafParam.gaugeTitle = ctx.getString(R.string.main_vaf_unit);
				vafParam.range = LogEntryInt.getvafRange(LogEntryInt.VAF_METERING);
				vafParam.labelSteps = 1;
				vafParam.fontSize = 0.08F;

				findButton(USE_VAF).UpdateGaugeParams(vafParam);

				val = bData.get_decoded_vaf(LogEntryInt.VAF_METERING);

				findButton(USE_VAF).textValue = TOYOBD1Activity.fmt(val);
				findButton(USE_VAF).floatValue = val;
				findButton(USE_VAF).textUnit = ctx
						.getString(R.string.main_vaf_unit);
				break;
			case LogEntryInt.MAP_METERING:

				vafParam = new CustomImageButton.GaugeParameters();
				vafParam.gaugeTitle = ctx.getString(R.string.main_map_unit);
				vafParam.range = new PointF(0, 170);
				vafParam.labelSteps = 10;
				vafParam.fontSize = 0.08F;

				findButton(USE_VAF).UpdateGaugeParams(vafParam);

				val = bData.get_decoded_vaf(LogEntryInt.MAP_METERING);

				findButton(USE_VAF).textValue = TOYOBD1Activity.fmt(val);
				findButton(USE_VAF).floatValue = val;
				findButton(USE_VAF).textUnit = ctx
						.getString(R.string.main_map_unit);
				break;
			case LogEntryInt.MAPTB_METERING:

				vafParam = new CustomImageButton.GaugeParameters();
				vafParam.gaugeTitle = ctx.getString(R.string.main_map_unit);
				vafParam.range = new PointF(0, 260);
				vafParam.labelSteps = 20;

				findButton(USE_VAF).UpdateGaugeParams(vafParam);

				val = bData.get_decoded_vaf(LogEntryInt.MAPTB_METERING);

				findButton(USE_VAF).textValue = TOYOBD1Activity.fmt(val);
				findButton(USE_VAF).floatValue = val;
				findButton(USE_VAF).textUnit = ctx
						.getString(R.string.main_map_unit);
				break;
			case LogEntryInt.MAF_METERING:

				vafParam = new CustomImageButton.GaugeParameters();
				vafParam.gaugeTitle = ctx.getString(R.string.main_maf_unit);
				vafParam.range = new PointF(0, 520);
				vafParam.labelSteps = 40;
				vafParam.fontSize = 0.08F;
				
				findButton(USE_VAF).UpdateGaugeParams(vafParam);

				val = bData.get_decoded_vaf(LogEntryInt.MAF_METERING);

				findButton(USE_VAF).textValue = TOYOBD1Activity.fmt(val);
				findButton(USE_VAF).floatValue = val;
				findButton(USE_VAF).textUnit = ctx
						.getString(R.string.main_maf_unit);
				break;
			case LogEntryInt.VAF_3VZFE:

				vafParam = new CustomImageButton.GaugeParameters();
				vafParam.gaugeTitle = ctx.getString(R.string.main_cfm_unit);
				vafParam.range = LogEntryInt.getvafRange(LogEntryInt.VAF_3VZFE);
				vafParam.labelSteps = 20;

				findButton(USE_VAF).UpdateGaugeParams(vafParam);

				val = bData.get_decoded_vaf(LogEntryInt.VAF_3VZFE);

				findButton(USE_VAF).textValue = TOYOBD1Activity.fmt(val);
				findButton(USE_VAF).floatValue = val;
				findButton(USE_VAF).textUnit = ctx
						.getString(R.string.main_cfm_unit);
				break;
			case LogEntryInt.MAP_ST025_METERING:

				vafParam = new CustomImageButton.GaugeParameters();
				vafParam.gaugeTitle = ctx.getString(R.string.main_map_unit);
				vafParam.range = new PointF(0, 300);
				vafParam.labelSteps = 20;

				findButton(USE_VAF).UpdateGaugeParams(vafParam);

				val = bData.get_decoded_vaf(LogEntryInt.MAP_ST025_METERING);

				findButton(USE_VAF).textValue = TOYOBD1Activity.fmt(val);
				findButton(USE_VAF).floatValue = val;
				findButton(USE_VAF).textUnit = ctx
						.getString(R.string.main_map_unit);
				break;
			}
		}

		if ((mVisibilityMask & USE_ECT) != 0) {

			// Bit 1 follows getWUstate and is assigned outright; the fan bits are then ORed on
			// top.
			if (bData.getWUstate()) {
				findButton(USE_ECT).ImageVisibilityMask = 1;
			} else {
				findButton(USE_ECT).ImageVisibilityMask = 0;
			}

			if (fanState == 1)
				findButton(USE_ECT).ImageVisibilityMask |= 2;
			else if (fanState == 2)
				findButton(USE_ECT).ImageVisibilityMask |= 4;

			// Fahrenheit uses a fixed -40..300 gauge. Any other ectUnit falls to the Celsius
			// branch, which takes its range from getectRange. Both branches decode with invClt.
			if (ectUnit == LogEntryInt.FAHR) {

				CustomImageButton.GaugeParameters ectParam = new CustomImageButton.GaugeParameters();
				ectParam.gaugeTitle = ctx.getString(R.string.main_ect_f);
				ectParam.range = new PointF(-40, 300);
				ectParam.labelSteps = 20;

				findButton(USE_ECT).UpdateGaugeParams(ectParam);

				val = bData.get_decoded_ect(LogEntryInt.FAHR,invClt);

				findButton(USE_ECT).textValue = TOYOBD1Activity.fmt(val);
				findButton(USE_ECT).floatValue = val;
				findButton(USE_ECT).textUnit = ctx
						.getString(R.string.main_ect_f);

			} else {

				CustomImageButton.GaugeParameters ectParam = new CustomImageButton.GaugeParameters();
				ectParam.gaugeTitle = ctx.getString(R.string.main_ect_c);
				ectParam.range = LogEntryInt.getectRange(LogEntryInt.CELSIUS);
				ectParam.labelSteps = 10;

				findButton(USE_ECT).UpdateGaugeParams(ectParam);

				val = bData.get_decoded_ect(LogEntryInt.CELSIUS, invClt);

				findButton(USE_ECT).textValue = TOYOBD1Activity.fmt(val);
				findButton(USE_ECT).floatValue = val;
				findButton(USE_ECT).textUnit = ctx
						.getString(R.string.main_ect_c);
			}
		}

		if ((mVisibilityMask & USE_TPS) != 0) {
			if (bData.getIDLstate()) {
				findButton(USE_TPS).ImageVisibilityMask = 1;
			} else {
				findButton(USE_TPS).ImageVisibilityMask = 0;
			}

			// Only an analog sensor yields a number; any other tpsType shows "---" with the needle
			// at 0.
			String sztps = "---";

			if (tpsType == LogEntryInt.TPS_ANALOG) {
				sztps = TOYOBD1Activity.fmt(bData.get_decoded_tps(tpsType));
				findButton(USE_TPS).floatValue = bData.get_decoded_tps(tpsType);
			} else
				findButton(USE_TPS).floatValue = 0;
			findButton(USE_TPS).textValue = sztps;

		}

		if ((mVisibilityMask & USE_SPD) != 0) {

			// Both units are decoded with speedCorrection and truncated toward zero by the int
			// cast, so 88.9 becomes 88. Only the one that matches spdUnit is shown.
			int kmh = (int) bData.get_decoded_spd(LogEntryInt.KMH, speedCorrection);
			int mph = (int) bData.get_decoded_spd(LogEntryInt.MPH, speedCorrection);

			// Any spdUnit other than MPH is treated as KMH.
			if (spdUnit == LogEntryInt.MPH) {

				CustomImageButton.GaugeParameters spdParam = new CustomImageButton.GaugeParameters();
				spdParam.gaugeTitle = ctx
						.getString(R.string.main_mph_unit);
				spdParam.range = new PointF(0, 140);
				spdParam.labelSteps = 20;
				spdParam.nickSteps = 10;

				findButton(USE_SPD).UpdateGaugeParams(spdParam);

				findButton(USE_SPD).textValue = Integer.toString(mph);
				findButton(USE_SPD).floatValue = mph;
				findButton(USE_SPD).textUnit = ctx
						.getString(R.string.main_mph_unit);

			} else { // KMH

				CustomImageButton.GaugeParameters spdParam = new CustomImageButton.GaugeParameters();
				spdParam.gaugeTitle = ctx
						.getString(R.string.main_kmh_unit);
				spdParam.range = new PointF(0, 260);
				spdParam.labelSteps = 20;
				spdParam.nickSteps = 10;

				findButton(USE_SPD).UpdateGaugeParams(spdParam);

				findButton(USE_SPD).textValue = Integer.toString(kmh);
				findButton(USE_SPD).floatValue = kmh;
				findButton(USE_SPD).textUnit = ctx
						.getString(R.string.main_kmh_unit);
			}

		}

		if ((mVisibilityMask & USE_MPG) != 0) {
			// Value and text are set before the switch, so they update even when fuelMPGMode
			// matches no case; only the gauge and unit depend on the mode.
			float fuel_ratio = bData.get_decoded_fuel_ratio(
					fuelMPGMode, useUKGallon);
			findButton(USE_MPG).textValue = TOYOBD1Activity.fmt(fuel_ratio);
			findButton(USE_MPG).floatValue = fuel_ratio;

			switch (fuelMPGMode) {
			case DisplayConfiguration.MPG: {// mpg

				CustomImageButton.GaugeParameters mpgParam = new CustomImageButton.GaugeParameters();
				mpgParam.gaugeTitle = ctx.getString(R.string.main_mpg_unit);
				mpgParam.range = LogEntryInt.getmpgRange(DisplayConfiguration.MPG);
				mpgParam.labelSteps = 5;
				mpgParam.fontSize = 0.08F;

				findButton(USE_MPG).UpdateGaugeParams(mpgParam);
				findButton(USE_MPG).textUnit = ctx
						.getString(R.string.main_mpg_unit);

			}
				break;

			case DisplayConfiguration.L100KM: {// L/100Km

				CustomImageButton.GaugeParameters mpgParam = new CustomImageButton.GaugeParameters();
				mpgParam.gaugeTitle = ctx
						.getString(R.string.main_l100km_unit);

				mpgParam.range = LogEntryInt.getmpgRange(DisplayConfiguration.L100KM);
				mpgParam.labelSteps = 5;
				mpgParam.fontSize = 0.08F;

				findButton(USE_MPG).UpdateGaugeParams(mpgParam);
				findButton(USE_MPG).textUnit = ctx
						.getString(R.string.main_l100km_unit);

			}
				break;
			case DisplayConfiguration.KM1L: {// Km/L
				CustomImageButton.GaugeParameters mpgParam = new CustomImageButton.GaugeParameters();
				mpgParam.gaugeTitle = ctx.getString(R.string.main_kml_unit);
				mpgParam.range = LogEntryInt.getmpgRange(DisplayConfiguration.KM1L);
				mpgParam.labelSteps = 5;
				mpgParam.fontSize = 0.08F;

				findButton(USE_MPG).UpdateGaugeParams(mpgParam);
				findButton(USE_MPG).textUnit = ctx
						.getString(R.string.main_kml_unit);
			}
				break;
			}
		}

		// Exactly one of bits 1 and 2 is set: 1 when getOX1state is false, 2 when it is true.
		if ((mVisibilityMask & USE_OX1) != 0) {
			findButton(USE_OX1).ImageVisibilityMask = 0;

			if (!bData.getOX1state()) {
				findButton(USE_OX1).ImageVisibilityMask = 1;
			} else {
				findButton(USE_OX1).ImageVisibilityMask = 2;
			}
		}

		if ((mVisibilityMask & USE_SFT1) != 0) {

			val = bData.get_decoded_ox1();

			// Positive trims get a "+" prefix, so 3.5 shows as "+" followed by fmt(3.5); zero and
			// negative values are formatted as they are.
			if (val > 0) {
				findButton(USE_SFT1).textValue = "+" + TOYOBD1Activity.fmt(val);
			} else {
				findButton(USE_SFT1).textValue = TOYOBD1Activity.fmt(val);
			}
			findButton(USE_SFT1).floatValue = val;

		}

		if ((mVisibilityMask & USE_OX2) != 0) {
			findButton(USE_OX2).ImageVisibilityMask = 0;

			// Same rule as OX1: bit 1 for false, bit 2 for true.
			if (!bData.getOX2state()) {
				findButton(USE_OX2).ImageVisibilityMask = 1;
			} else {
				findButton(USE_OX2).ImageVisibilityMask = 2;
			}
		}

		if ((mVisibilityMask & USE_SFT2) != 0) {

			val = bData.get_decoded_ox2();

			if (val > 0) {
				findButton(USE_SFT2).textValue = "+" + TOYOBD1Activity.fmt(val);
			} else {
				findButton(USE_SFT2).textValue = TOYOBD1Activity.fmt(val);
			}
			findButton(USE_SFT2).floatValue = val;

		}

		// Eight independent flags map to bits 1 through 128. NSW, AC, B112, B113, B117 and B126
		// are first flipped by their inversion flags, while STA and TE1E1 are used as read. For
		// example, STA on and AC on with the rest off gives 1 | 8 = 9.
		if ((mVisibilityMask & USE_MISC) != 0) {
			findButton(USE_MISC).ImageVisibilityMask = 0;

			Boolean bSTA = bData.getSTAstate();

			if (bSTA)
				findButton(USE_MISC).ImageVisibilityMask |= 1;

			Boolean bNSW = bData.getNSWstate();

			if (invNSW)
				bNSW = !bNSW;

			if (bNSW)
				findButton(USE_MISC).ImageVisibilityMask |= 2;

			if (bData.getTE1E1state())
				findButton(USE_MISC).ImageVisibilityMask |= 4;

			Boolean bAC = bData.getACstate();

			if (invAC)
				bAC = !bAC;

			if (bAC)
				findButton(USE_MISC).ImageVisibilityMask |= 8;

		
			Boolean b112 = bData.getB112state();
			if (invB112)
				b112 = !b112;

			if (b112)
				findButton(USE_MISC).ImageVisibilityMask |= 16;

			Boolean b113 = bData.getB113state();
			if (invB113)
				b113 = !b113;
			if (b113)
				findButton(USE_MISC).ImageVisibilityMask |= 32;

			Boolean b117 = bData.getB117state();
			if (invB117)
				b117 = !b117;
			if (b117)
				findButton(USE_MISC).ImageVisibilityMask |= 64;

			Boolean b126 = bData.getB126state();
			if (invB126)
				b126 = !b126;
			if (b126)
				findButton(USE_MISC).ImageVisibilityMask |= 128;

		}

		canvas.restore();
	}

	/**
	 * Keeps only the newest KSData: the new entry goes to the front, and once there are two the
	 * oldest is dropped. Only the scope is invalidated, not the tiles.
	 */
	public void UpdateKSDisplay(KSData _bData) {

		if (genPurposeScope != null) {
			genPurposeScope.mState.addFirst(_bData);
			if (genPurposeScope.mState.size() > 1) {
				genPurposeScope.mState.removeLast();
			}
			genPurposeScope.invalidate();
		}
	}

	/**
	 * Tile visibility is decided here, not in onDraw: a tile is shown when its ID shares a bit
	 * with mVisibilityMask. The scope starts visible and then takes the USE_MISC tile's
	 * visibility.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		int parts = 0;

		genPurposeScope.setVisibility(View.VISIBLE);

		for (CustomImageButton btn : mButtons) {

			if ((mVisibilityMask & btn.mVisibilityMask) != 0) {
				btn.setVisibility(View.VISIBLE);
				parts++;
			} else
				btn.setVisibility(View.GONE);

			if (findButton(USE_MISC) == btn) {
				genPurposeScope.setVisibility(btn.getVisibility());
			}

		}

		// realcount keeps the true number of visible tiles. parts becomes the number of cells
		// along the long side, rounded up, so 5 tiles give parts 3.
		int realcount = parts;

		if (parts % 2 != 0)
			parts += 1;

		parts /= 2;
		// With no visible tile there is nothing to place, and this return also skips the
		// full-screen branch.
		if (parts == 0)
			return;

		float Xincrement, Yincrement;
		float Xcurrpos = l;
		float Ycurrpos = t;

		int currL, currR, currT, currB;

		switch (mFullscreenView) {
		case 0: // Layered

			// A view taller than wide uses two columns and parts rows; otherwise it uses parts
			// columns and two rows. The divisions are integer divisions done before storing into
			// float, so leftover pixels are dropped except in cells that end at r.
			if (getHeight() > getWidth()) { // Horizontal Pilling
				Xincrement = (r - l) / 2;
				Yincrement = (b - t) / parts;
			} else { // Vertical Pilling
				Xincrement = (r - l) / parts;
				Yincrement = (b - t) / 2;
			}

			int element_treated = 0;

			Iterator<CustomImageButton> iter = mButtons.iterator();
			CustomImageButton btn;

			while (iter.hasNext()) {

				btn = iter.next();

				if (btn.getVisibility() == View.GONE)
					continue;

				// Tiles fill left then right in each row. For 5 tiles in a 600x900 view at 0,0
				// both increments are 300: tiles 0 and 1 share row 0, tiles 2 and 3 share row 1,
				// and tile 4, being last and on a row start, spans the full width of row 2.
				if (getHeight() > getWidth()) { // Horizontal Pilling
					if (element_treated % 2 == 0) { // On line start
						if (element_treated == realcount - 1) // On last element
																// stretch to the
																// right edge

						{
							currL = (int) (Xcurrpos);
							currT = (int) (Ycurrpos);
							currR = r;
							currB = (int) (Ycurrpos + Yincrement);
							btn.layout(currL, currT, currR, currB);
						} else {
							currL = (int) (Xcurrpos);
							currT = (int) (Ycurrpos);
							Xcurrpos += Xincrement;
							currR = (int) (Xcurrpos);
							currB = (int) (Ycurrpos + Yincrement);
							btn.layout(currL, currT, currR, currB);
						}

					} else { // On line end

						// The right cell always extends to r; after it the row moves down and X
						// returns to l.
						currL = (int) (Xcurrpos);
						currT = (int) (Ycurrpos);
						currR = r;
						Ycurrpos += Yincrement;
						currB = (int) Ycurrpos;
						btn.layout(currL, currT, currR, currB);
						Xcurrpos = l;
					}
				} else { // Vertical Pilling
					// The first parts tiles form the top row, and tile parts-1 ends it and moves
					// down; the rest fill the bottom row, where the last one stretches to r. For 5
					// tiles in a 900x600 view both increments are 300: tiles 0 to 2 fill the top,
					// tile 3 takes 0..300 below and tile 4 spans 300..900.
					if (element_treated == parts - 1) {
						currL = (int) (Xcurrpos);
						currT = (int) (Ycurrpos);
						currR = (int) (Xcurrpos + Xincrement);
						Ycurrpos += Yincrement;
						currB = (int) Ycurrpos;
						btn.layout(currL, currT, currR, currB);
						Xcurrpos = l;
					} else if (element_treated == realcount - 1){
						
						currL = (int) (Xcurrpos);
						currT = (int) (Ycurrpos);
						currR = r;
						currB = (int) (Ycurrpos + Yincrement);
						btn.layout(currL, currT, currR, currB);
						
					} else {
						currL = (int) (Xcurrpos);
						currT = (int) (Ycurrpos);
						Xcurrpos += Xincrement;
						currR = (int) (Xcurrpos);
						currB = (int) (Ycurrpos + Yincrement);
						btn.layout(currL, currT, currR, currB);
					}
				}

				element_treated++;

				// The scope takes exactly the MISC tile's rectangle; every branch above assigns
				// currL through currB for a visible tile.
				if (findButton(USE_MISC) == btn)
					genPurposeScope.layout(currL, currT, currR, currB);
			}
			break;
		// The tile whose ID equals mFullscreenView is placed from x 0 to r over the full height
		// and is shown even if mVisibilityMask does not include it. All other tiles are hidden, so
		// when no tile matches, every tile and the scope end up hidden.
		default: // Full screen mode
			iter = mButtons.iterator();
			while (iter.hasNext()) {
				btn = iter.next();
				if (mFullscreenView == btn.mVisibilityMask) {
					btn.layout(0, t, r, b);
					btn.setVisibility(View.VISIBLE);
					if (findButton(USE_MISC) == btn) {
						genPurposeScope.layout(0, t, r, b);
					}
				} else
					btn.setVisibility(View.GONE);
				if (findButton(USE_MISC) == btn)
					genPurposeScope.setVisibility(btn.getVisibility());
			}
		}
	}

}
