/*
 * Draws a scrolling line graph of the logged engine values held in mState, one column per entry,
 * with the current values written as labels beside the plot. onDraw walks the entries from index
 * 0, which sits at the right edge of the plot area, and each later index moves one column further
 * left. For each entry it maps every series to a pixel row with pinValue and joins the entry to
 * the one before it with a line. Only entry 0 gets labels: DrawLabel marks its point with a circle
 * and asks findPosition and ChooseLabelPosition for a free text cell in the label_cells grid,
 * which onDraw rebuilds at the start of every frame.
 */
package solralio.toyobd1;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.PointF;

import java.lang.reflect.Array;

public class GraphView extends CustomDisplayView {
	    
	/**
	 * Fraction of the right section's width at which left-column labels start; with a 240 px
	 * section the text begins 30 px past the anchor. It is static, so every instance shares it,
	 * and the constructor sets it again.
	 */
	private static      float     column_offset   = 0.125f;
	/**
	 * Directions travel in findPosition's Point.y and columns in ChooseLabelPosition's Point.y, so
	 * a Point's y changes meaning between the two steps.
	 */
	private final       int       DIRECTION_LOWER = 0;
	private final       int       DIRECTION_UPPER = 1;
	private final       int       COLUMN_LEFT     = 0;
	private final       int       COLUMN_RIGHT    = 1;
	/**
	 * Fractions of the view width kept for the label area right of the plot: VERT when portrait,
	 * HORZ when width >= height.
	 */
	private 		float     right_section_widthVERT;
	private 		float     right_section_widthHORZ;
	private 		float     circle_radius   = 3;
	private 		Paint     paint;
	/**
	 * Columns across the plot; findColumnXValue spaces them by plot width / (resolution - 1), so
	 * resolution 5 on a 760 px plot puts columns 190 px apart.
	 */
	private 		int       resolution      = 1;
	/**
	 * Icons shown at the top left when an entry's KNK, AE or OL state is set.
	 */
	private         Bitmap    mBitmapAE;
	private         Bitmap    mBitmapOL;
	private         Bitmap    mBitmapKNK;
	/**
	 * Occupancy of label cells as [COLUMN_LEFT or COLUMN_RIGHT][cell index], true once a label has
	 * taken the cell.
	 */
	private         Boolean   [][] label_cells  = null;
	/**
	 * Search depth of the current label placement; recursive_choice reads and raises it, so it
	 * must be reset before each label.
	 */
	private         int       levels = 0; 
		
	/**
	 * Text size for labels, 3.25% of the longer side, e.g. 32.5 px on a 1000 x 600 view.
	 */
	public float GetTextSizeSize() {
		int wid = getWidth();
		int hei = getHeight();
		return (wid > hei)?(wid*0.0325f):(hei*0.0325f);
	}
	/**
	 * Height of one label cell, 3.72% of the longer side (37.2 px on a 1000 x 600 view); it is
	 * larger than the text size, so stacked labels keep a gap.
	 */
	public float GetFontSize() {
		int wid = getWidth();
		int hei = getHeight();
		return (wid > hei)?(wid*0.0372f):(hei*0.0372f);
	}
	
	/**
	 * Decodes the three icons through the base class's ctx, which therefore has to be usable once
	 * super(context) returns. The paint stays stroke-style, so the circles drawn later are
	 * outlines.
	 */
	public GraphView(Context context, int _resolution) {
		super(context);
		mBitmapAE  = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ae);
		mBitmapOL  = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ol);
		mBitmapKNK = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.knk);
		resolution = _resolution;		
		right_section_widthVERT = 0.36f;
		right_section_widthHORZ = 0.24f;
		column_offset           = 0.125f;
		paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
	}

	// Clamps the value to the range and maps it to a vertical pixel position (range start at the bottom)
	private int pinValue(float _input, PointF _range){		
		if (_input < _range.x) _input = _range.x;
		if (_input > _range.y) _input = _range.y;
		float h = getHeight();
		// Linear map with m pixels per unit, giving y = h - m*(input - start). With range 0..8000
		// and height 400, input 2000 gives m 0.05 and y 300; input 9000 is clamped to 8000 and
		// gives 0.
		float m = h/(_range.y - _range.x);
		float b = h + _range.x*m;
		float y = b - m* _input;
		return (int)y;
	}
	
	/**
	 * Landscape keeps 24% of the width for labels and portrait 36%; a 1000 px wide landscape view
	 * keeps 240 px.
	 */
	private float get_right_section_width(){
		return  (getWidth() >= getHeight()) ? (getWidth()*right_section_widthHORZ) : (getWidth()*right_section_widthVERT);
	}
	
	/**
	 * Returns the x of column _position, counted leftwards from the right edge of the plot area.
	 * With a 1000 x 600 view the plot is 760 px wide; with resolution 5, position 0 is at 760,
	 * position 1 at 570 and position 4 at 0. The local column_offset hides the static field of the
	 * same name.
	 */
	private int findColumnXValue(int _position){
		float column_horizontal_length = (getWidth() - get_right_section_width());
		float column_offset = column_horizontal_length / (float)(resolution-1);
		return  (int)(column_horizontal_length - _position * column_offset);
	}
	
	/**
	 * A new Boolean array holds nulls, so the loop marks every cell false before recursive_choice
	 * compares cells with false.
	 */
	private void initialize_label_cells(float _height, float _font_size){
		int count = getCellsCount(_height, _font_size);
		label_cells = new Boolean[2][count];		
		for(int i = 0; i < count; i++){			
			label_cells[COLUMN_LEFT][i] = false;
			label_cells[COLUMN_RIGHT][i] = false;
		}	
	}
	
	/**
	 * Rounds height / font size to the nearest integer: 600 / 37.2 = 16.13 gives 16 cells.
	 */
	private int getCellsCount(float _height, float _font_size){		
		return (int)((_height / _font_size)+0.5f);
	}
		
	/**
	 * Returns the cell holding rawYvalue in x and a search direction in y. The direction is
	 * DIRECTION_UPPER (towards higher cells) when the value is in the lower half of its cell or
	 * within half a cell of the top, else DIRECTION_LOWER. With spacing 30, value 75 gives cell 2,
	 * DIRECTION_UPPER.
	 */
	private Point findPosition(float rawYvalue, float _height, float _font_size){
		float      spacing = _font_size;
		int        cells_count = getCellsCount(_height, _font_size);
		Point      retval;
		for(int Yend = 0; Yend < cells_count; Yend++){				
			if((rawYvalue >= Yend*spacing) && (rawYvalue < (Yend*spacing + spacing))){
				// Cell index grows with y, which points down the screen, so DIRECTION_UPPER moves
				// a label down and DIRECTION_LOWER moves it up.
				int direction = DIRECTION_LOWER;
				if( (rawYvalue < _height) && (rawYvalue >= (Yend*spacing + spacing * 0.5)) ) direction = DIRECTION_UPPER;
				if( rawYvalue < spacing * 0.5 ) direction = DIRECTION_UPPER;
				retval = new Point(Yend, direction);								
				return retval;
			}
		}
		// Rounding can leave the cells short of the full height, so values past the last cell go
		// to the last cell with DIRECTION_UPPER.
		retval = new Point(cells_count-1, DIRECTION_UPPER);								
		return retval;
	}
	
	/**
	 * Tries cell _wanted.x + levels (or - levels for DIRECTION_LOWER), takes its left column first
	 * and its right column second, and marks the slot it returns. When both columns are taken it
	 * raises levels and retries one cell further on, up to _limit steps. If the target leaves the
	 * grid or the limit is reached, it returns the wanted cell's right column without marking it,
	 * so that label can overlap another. Example: wanted cell 5 upward with cell 5 full gives
	 * levels 1 and cell 6 left, if free.
	 */
	private Point recursive_choice(Point _wanted, int _cells_count, int _limit, int _direction){
		// Only the chosen direction is searched; reaching the edge of the grid ends the search
		// instead of turning back.
		Boolean condition = ( (_wanted.x+levels) < _cells_count ); 		
		int current_target = _wanted.x + levels;		
		if( _direction == DIRECTION_LOWER ) {
			current_target = _wanted.x - levels;
			condition      = ( current_target >= 0 ); 
		}
		if(condition) {			
			if( label_cells[COLUMN_LEFT][current_target] == false ) {										
				label_cells[COLUMN_LEFT][current_target] = true;					 						 
				return new Point(current_target,COLUMN_LEFT);
			} else {
				if( label_cells[COLUMN_RIGHT][current_target] == false ) {								
					label_cells[COLUMN_RIGHT][current_target] = true;					 						 
					return new Point(current_target,COLUMN_RIGHT);
				} else {
					if(levels < _limit){							
						levels++;
						return recursive_choice(_wanted, _cells_count, _limit, _direction);
					}
				}
			}
		}
		return new Point(_wanted.x,COLUMN_RIGHT);
	}
	
	/**
	 * Resets the shared depth so each label searches from its own cell; a limit of 3 allows four
	 * cells to be tried.
	 */
	private Point ChooseLabelPosition(Point _wanted, int _cells_count){
		levels = 0;
		return recursive_choice(_wanted, _cells_count, 3, _wanted.y);				
	}	
	
	@Override 
	protected void dispatchDraw(Canvas canvas) {
		// Clears and then sets the anti-alias flag on every paint used with this canvas, so child
		// views are drawn anti-aliased.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, Paint.ANTI_ALIAS_FLAG));  
		super.dispatchDraw(canvas);					
	}
	
	/**
	 * Marks the value's point with a circle just right of column 1 and writes _text in the cell
	 * chosen for that height. Left-column text starts column_offset of the right section past _x
	 * and is aligned left; right-column text ends a full section width past _x and is aligned
	 * right. Every caller passes GetFontSize() as _font_size, so the baseline is the cell's top
	 * plus half a cell.
	 */
	private void DrawLabel(
		Canvas _canvas,
		float  _x,
		float  _Ydata,
		String _text,
		float  _font_size,		
		float  _radius,
		int    _color){		
		paint.setColor(_color);
		// Hairline stroke for the circle and the text; onDraw sets width 2 again before drawing
		// lines.
		paint.setStrokeWidth(0);		
		paint.setTextSize(GetTextSizeSize());
		
		//Drawing circle
		float circle_x = findColumnXValue(1) + _radius*3;
		_canvas.drawCircle(circle_x, _Ydata, _radius, paint);
		
		Point YtagPos = findPosition(_Ydata , getHeight(), _font_size );		
		// Turns the wanted cell and direction into a free cell and column, and reserves that slot
		// in label_cells.
		YtagPos       = ChooseLabelPosition(YtagPos, getCellsCount(getHeight(), _font_size));
				
		if(YtagPos.y == COLUMN_LEFT ) {
			paint.setTextAlign( Paint.Align.LEFT);		
			_canvas.drawText(_text, _x + get_right_section_width() * column_offset, 
					                       YtagPos.x*_font_size + (float)(GetFontSize()*0.5), paint);
		} else {
			paint.setTextAlign( Paint.Align.RIGHT);		
			_canvas.drawText(_text, _x + get_right_section_width(), 
					                       YtagPos.x*_font_size + (float)(GetFontSize()*0.5), paint);			
		} 
	}
		
	@Override
	protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();                
        // Clears all label cells before any DrawLabel call of this frame.
        initialize_label_cells(getHeight(), GetFontSize());
        // True only when every bit of engineConfig.invCoolant is set in flagInversion; the ECT
        // decoding for both lines and label uses it.
        Boolean invClt = ((flagInversion & engineConfig.invCoolant) == engineConfig.invCoolant);        			
        // An empty mState draws nothing more than the base view.
        for(int i = 0; i < mState.size(); i++) {
        	LogEntryInt last = null;        	        	
        	LogEntryInt current = mState.get(i);        	 
        	if(i>0)last = mState.get(i-1);
        	int XPos = findColumnXValue(i);
        	        	         	        	         	
            // This entry's rows are the line end points when i > 0 and the label heights when i ==
            // 0.
            int injPos = pinValue(current.get_decoded_inj(),LogEntryInt.getinjRange());
            // InjDisplay 1 plots duty cycle against its own range instead of the injection value;
            // the previous entry and the label follow the same switch.
            if(InjDisplay == 1)injPos = pinValue(current.get_decoded_inj_duty_cycle(), LogEntryInt.getinj_dc_Range());
            // distr_offset is added before clamping, so it shifts both the plotted line and the
            // label text.
            int ignPos = pinValue(current.get_decoded_ign() + distr_offset,LogEntryInt.getignRange());
            int iacPos = pinValue(current.get_decoded_iac(),LogEntryInt.getiacRange()); 
            int rpmPos = pinValue(current.get_decoded_rpm(),LogEntryInt.getrpmRange());
            int vafPos = pinValue(current.get_decoded_vaf(meteringSystem),LogEntryInt.getvafRange(meteringSystem));
            int ectPos = pinValue(current.get_decoded_ect(ectUnit,invClt),LogEntryInt.getectRange(ectUnit));
            int tpsPos = pinValue(current.get_decoded_tps(tpsType),LogEntryInt.gettpsRange());
            int spdPos = pinValue(current.get_decoded_spd(spdUnit,speedCorrection),LogEntryInt.getspdRange(spdUnit));
            int ox1Pos = pinValue(current.get_decoded_ox1(),LogEntryInt.getoxRange());
            int ox2Pos = pinValue(current.get_decoded_ox2(),LogEntryInt.getoxRange());
            int mpgPos = pinValue(current.get_decoded_fuel_ratio(fuelMPGMode, useUKGallon),LogEntryInt.getmpgRange(fuelMPGMode));

            Boolean bKNK = current.getKNKstate();
            // Icons sit at fixed x offsets (KNK at 0, AE after KNK's width, OL after both), so
            // each keeps its slot whether or not the others show. They are drawn for every entry,
            // so any entry with the state set shows the icon.
            if (bKNK) canvas.drawBitmap(mBitmapKNK, 0,0, null);
            Boolean bAE  = current.getAEstate();
            if (bAE)  canvas.drawBitmap(mBitmapAE, mBitmapKNK.getWidth(),0, null);
            Boolean bOL  = current.getOLstate();          
            if (bOL)  canvas.drawBitmap(mBitmapOL, mBitmapKNK.getWidth() + mBitmapAE.getWidth(),0, null);

            // Each segment runs from the previous entry, one column to the right, to this one; the
            // previous entry's rows are recomputed from last.
            if(i > 0) {
            	paint.setStrokeWidth(2);
            	int lastXPos = findColumnXValue(i-1);
            	
            	if((mVisibilityMask & USE_INJ) != 0 ){
                	int LASTinjPos = pinValue(last.get_decoded_inj(),LogEntryInt.getinjRange());
                	if(InjDisplay == 1) LASTinjPos = pinValue(last.get_decoded_inj_duty_cycle(), LogEntryInt.getinj_dc_Range());
            		paint.setColor(GetForegroundColor(USE_INJ));
            		canvas.drawLine(lastXPos, LASTinjPos, XPos, injPos, paint );
            	}
            	if((mVisibilityMask & USE_IGN) != 0 ){
                	int  LASTignPos= pinValue(last.get_decoded_ign() + distr_offset,LogEntryInt.getignRange());
            		paint.setColor(GetForegroundColor(USE_IGN));
            		canvas.drawLine(lastXPos, LASTignPos, XPos, ignPos, paint );
            	}
            	if((mVisibilityMask & USE_IAC) != 0 ){
                	int  LASTiacPos = pinValue(last.get_decoded_iac(),LogEntryInt.getiacRange()); 
            		paint.setColor(GetForegroundColor(USE_IAC));
            		canvas.drawLine(lastXPos, LASTiacPos, XPos, iacPos, paint );
            	}
            	if((mVisibilityMask & USE_RPM) != 0 ){
                	int  LASTrpmPos = pinValue(last.get_decoded_rpm(),LogEntryInt.getrpmRange());
            		paint.setColor(GetForegroundColor(USE_RPM));
            		canvas.drawLine(lastXPos, LASTrpmPos, XPos, rpmPos, paint );
            	}
            	if((mVisibilityMask & USE_VAF) != 0 ){
                	int  LASTvafPos = pinValue(last.get_decoded_vaf(meteringSystem),LogEntryInt.getvafRange(meteringSystem));
            		paint.setColor(GetForegroundColor(USE_VAF));
            		canvas.drawLine(lastXPos, LASTvafPos, XPos, vafPos, paint );
            	}
            	if((mVisibilityMask & USE_ECT) != 0 ){
                	int  LASTectPos = pinValue(last.get_decoded_ect(ectUnit,invClt),LogEntryInt.getectRange(ectUnit));
            		paint.setColor(GetForegroundColor(USE_ECT));
            		canvas.drawLine(lastXPos, LASTectPos, XPos, ectPos, paint );
            	}
            	// Throttle is plotted only for TPS_ANALOG, whatever the visibility mask says.
            	if(tpsType == LogEntryInt.TPS_ANALOG){
            		if((mVisibilityMask & USE_TPS) != 0 ){
                    	int  LASTtpsPos = pinValue(last.get_decoded_tps(tpsType),LogEntryInt.gettpsRange());
                		paint.setColor(GetForegroundColor(USE_TPS));
                		canvas.drawLine(lastXPos, LASTtpsPos, XPos, tpsPos, paint );
                	}            		
            	}
            	if((mVisibilityMask & USE_SPD) != 0 ){
                	int  LASTspdPos = pinValue(last.get_decoded_spd(spdUnit,speedCorrection),LogEntryInt.getspdRange(spdUnit));
            		paint.setColor(GetForegroundColor(USE_SPD));
            		canvas.drawLine(lastXPos, LASTspdPos, XPos, spdPos, paint );
            	}
            	// The trim series take the oxygen sensors' colours; the labels below use the same
            	// pairs.
            	if((mVisibilityMask & USE_SFT1) != 0 ){
                	int  LASTox1Pos = pinValue(last.get_decoded_ox1(),LogEntryInt.getoxRange());
            		paint.setColor(GetForegroundColor(USE_OX1));
            		canvas.drawLine(lastXPos, LASTox1Pos, XPos, ox1Pos, paint );
            	}
            	if((mVisibilityMask & USE_SFT2) != 0 ){
                	int  LASTox2Pos = pinValue(last.get_decoded_ox2(),LogEntryInt.getoxRange());
            		paint.setColor(GetForegroundColor(USE_OX2));
            		canvas.drawLine(lastXPos, LASTox2Pos, XPos, ox2Pos, paint );
            	}
            	if((mVisibilityMask & USE_MPG) != 0 ){
                	int  LASTmpgPos = pinValue(last.get_decoded_fuel_ratio(fuelMPGMode, useUKGallon),LogEntryInt.getmpgRange(fuelMPGMode));
            		paint.setColor(GetForegroundColor(USE_MPG));
            		canvas.drawLine(lastXPos, LASTmpgPos, XPos, mpgPos, paint );
            	}
            	
            } else {                                                
            	// Labels are drawn only for entry 0. The order of these blocks is the order in
            	// which labels claim cells, so earlier series get their preferred cell first.
            	if((mVisibilityMask & USE_RPM) != 0 ){
            		String szrpm = TOYOBD1Activity.fmt(current.get_decoded_rpm()) + ctx.getString(R.string.main_rpm_unit);
            		DrawLabel(canvas, findColumnXValue(1), rpmPos,
                        szrpm,
                        GetFontSize(),                         
                        circle_radius,
                        GetForegroundColor(USE_RPM));
            	}
    	        if((mVisibilityMask & USE_IGN) != 0 ){
    	        	float ign = current.get_decoded_ign()+distr_offset;
    	        	String szsign = "";
    	        	// Only positive values get a '+'; zero gets no sign.
    	        	if(ign > 0) szsign = "+";
    	        	String szign = szsign+TOYOBD1Activity.fmt(current.get_decoded_ign()+distr_offset) + ctx.getString(R.string.main_ign_unit);
            		DrawLabel(canvas, findColumnXValue(1), ignPos,
            			szign,
                        GetFontSize(),                         
                        circle_radius,
                        GetForegroundColor(USE_IGN));
            	}
    	        if((mVisibilityMask & USE_INJ) != 0 ) {
    	        	String szinj = TOYOBD1Activity.fmt(current.get_decoded_inj()) + ctx.getString(R.string.main_inj_unit);
    	        	// InjDisplay 1 swaps in the duty cycle; any other value keeps the injection
    	        	// text.
    	        	switch(InjDisplay){
    	        	case 1:
    	        		szinj = TOYOBD1Activity.fmt(current.get_decoded_inj_duty_cycle()) + ctx.getString(R.string.main_iac_unit);
    	        		break;
    	        	case 0:
    	        	default:
    	        		break;    	        			
    	        	}
            		DrawLabel(canvas, findColumnXValue(1), injPos,
                        szinj,
                        GetFontSize(),                         
                        circle_radius,
                        GetForegroundColor(USE_INJ));
            	}
    	        if((mVisibilityMask & USE_VAF) != 0 ) {
    	        	String szvaf = TOYOBD1Activity.fmt(current.get_decoded_vaf(meteringSystem));
                	// The unit follows the metering system; a system that is not listed gets the
                	// number alone.
                	switch(meteringSystem){            	
                	case LogEntryInt.VAF_METERING:
                		szvaf += ctx.getString(R.string.main_vaf_unit);
                		break;
                	case LogEntryInt.MAP_METERING:
                	case LogEntryInt.MAPTB_METERING:
                	case LogEntryInt.MAP_ST025_METERING:
                		szvaf += ctx.getString(R.string.main_map_unit);
                		break;
                	case LogEntryInt.MAF_METERING:
                		szvaf += ctx.getString(R.string.main_maf_unit);
                		break;
                	case LogEntryInt.VAF_3VZFE:
                		szvaf += ctx.getString(R.string.main_cfm_unit);
                		break;
                	}    	        	
    	        	DrawLabel(canvas, findColumnXValue(1), vafPos,
                        szvaf,
                        GetFontSize(),                         
                        circle_radius,
                        GetForegroundColor(USE_VAF));
            	}
    	        if(tpsType == LogEntryInt.TPS_ANALOG) {
    	        	if((mVisibilityMask & USE_TPS) != 0 ) {
        	        	String sztps = TOYOBD1Activity.fmt(current.get_decoded_tps(tpsType))	+ ctx.getString(R.string.main_tps_unit);
        	        	DrawLabel(canvas, findColumnXValue(1), tpsPos,
                            sztps,
                            GetFontSize(),                         
                            circle_radius,
                            GetForegroundColor(USE_TPS));
                	}        	        
    	        }
    	        if((mVisibilityMask & USE_MPG) != 0 ) {
    	        	String szmpg = TOYOBD1Activity.fmt_single(current.get_decoded_fuel_ratio(fuelMPGMode,useUKGallon));
            		// The unit follows fuelMPGMode; a mode that is not listed leaves the number
            		// bare.
            		switch(fuelMPGMode){
            		case DisplayConfiguration.MPG:
                		szmpg += ctx.getString(R.string.main_mpg_unit);
            			break;
            		case DisplayConfiguration.L100KM:
            			szmpg += ctx.getString(R.string.main_l100km_unit);
            			break;
            		case DisplayConfiguration.KM1L:
            			szmpg += ctx.getString(R.string.main_kml_unit);
            			break;
            		}
            		DrawLabel(canvas, findColumnXValue(1), mpgPos,
                        szmpg,
                        GetFontSize(),                         
                        circle_radius,
                        GetForegroundColor(USE_MPG));
            	}
    	        if((mVisibilityMask & USE_SPD) != 0 ) {
    	        	// The cast to int cuts decimals off toward zero rather than rounding; ECT
    	        	// below does the same.
    	        	String szspd = TOYOBD1Activity.fmt_integer((int)current.get_decoded_spd(spdUnit,speedCorrection));
            		switch(spdUnit){
            		case LogEntryInt.KMH:
                		szspd += ctx.getString(R.string.main_kmh_unit);
                		break;
            		case LogEntryInt.MPH:
                		szspd += ctx.getString(R.string.main_mph_unit);
            			break;            		
            		}

            		DrawLabel(canvas, findColumnXValue(1), spdPos,
                        szspd,
                        GetFontSize(),                         
                        circle_radius,
                        GetForegroundColor(USE_SPD));

            	}
    	        if((mVisibilityMask & USE_ECT) != 0 ) {
    	        	String szect = TOYOBD1Activity.fmt_integer((int)current.get_decoded_ect(ectUnit,invClt));
            		switch(ectUnit){
            		case LogEntryInt.CELSIUS:
                		szect += ctx.getString(R.string.main_ect_c);
                		break;
            		case LogEntryInt.FAHR:
                		szect += ctx.getString(R.string.main_ect_f);
            			break;            		
            		}
    	        	
            		DrawLabel(canvas, findColumnXValue(1), ectPos,
                        szect,
                        GetFontSize(),                         
                        circle_radius,
                        GetForegroundColor(USE_ECT));
            	}
    	        if((mVisibilityMask & USE_IAC) != 0 ) {
    	        	DrawLabel(canvas, findColumnXValue(1), iacPos,
    	        		TOYOBD1Activity.fmt_integer((int)current.get_decoded_iac()) + ctx.getString(R.string.main_iac_unit),
                        GetFontSize(),                         
                        circle_radius,
                        GetForegroundColor(USE_IAC));
            	}
    	        if((mVisibilityMask & USE_SFT1) != 0 ) {
    		        DrawLabel(canvas, findColumnXValue(1), ox1Pos,
    	        		TOYOBD1Activity.fmt(current.get_decoded_ox1()) + ctx.getString(R.string.main_vaf_unit),
                        GetFontSize(),                         
                        circle_radius,
                        GetForegroundColor(USE_OX1));
            	}
    	        if((mVisibilityMask & USE_SFT2) != 0 ) {
    		        DrawLabel(canvas, findColumnXValue(1), ox2Pos,
    		        		TOYOBD1Activity.fmt(current.get_decoded_ox2()) + ctx.getString(R.string.main_vaf_unit),
                        GetFontSize(),                         
                        circle_radius,
                        GetForegroundColor(USE_OX2));
            	}
            }
            
        }
        // Restores the canvas state saved at the start of onDraw.
        canvas.restore();
	}

}
