/*
 * Draws a line trace of one sample buffer, scaled to decibels, across the full width of the view.
 * Callers add KSData objects to mState, and each onDraw plots only the element at index 0.
 * drawKSData converts each sample to dB and steps along x. pinValue clamps each value to range and
 * maps it to a y pixel. dispatchDraw switches on anti-aliasing before drawing is handed on.
 */
package solralio.toyobd1;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.LinkedList;

public class KSView extends View {

    /**
     * Pattern "yy-MM-dd-HH-mm" gives two-digit year, month, day, hour and minute, joined by
     * dashes.
     */
    public SimpleDateFormat dateFormat;
    protected int mVisibilityMask = 0;
    protected Context ctx;
    private int resolution = 1;
    public LinkedList<KSData> mState;
    private Paint paint;
    private PointF range;
    public KSView(Context context,int _resolution) {
        super(context);
        ctx=context;
        dateFormat=new SimpleDateFormat("yy-MM-dd-HH-mm");
        mState=new LinkedList<KSData>();

        resolution=_resolution;
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        // The x and y fields hold the lowest and highest dB shown, -100 and 10, and pinValue reads
        // them as bottom and top.
        range=new PointF(-100,10);
    }
    public Context GetContext() { return ctx; }
    public void setDisplayedData(int _visibilityMask) {
        mVisibilityMask = _visibilityMask;
        requestLayout();
    }
    @Override
    protected void onLayout(boolean changed,int l,int t,int r,int b){

    }
    private int drawKSData(Canvas canvas, KSData _data,PointF _range){
        int ignColor=Color.RED;
        float width = getWidth();
        // Pixel step between samples: a 1000 px view with 500 samples puts points 2 px apart. With
        // size 0 the loop never runs, so the division result is unused.
        float incr=width/(float)_data.size;
        Point last_point=null;
        for(int i=0;i<_data.size;i++){
            // Full scale 32768 gives 0 dB and 3277 gives about -20 dB. A zero sample gives
            // negative infinity, which pinValue clamps to the bottom of range.
            float Db = (float) (20.0 * Math.log10(Math.abs(_data.sData[i]) / 32768.0));
            int py=pinValue(Db,_range);
            int px=(int)(((float)i)*incr);

            // The first sample only sets the start point, so a buffer of one sample draws nothing.
            if (last_point != null) {
                // draw line from last point to new point
                paint.setColor(ignColor);
                canvas.drawLine(last_point.x, last_point.y, px, py, paint);
            }
            last_point = new Point(px, py);
        }
        return 0;
    }
    private int pinValue(float _input,PointF _range){
        if(_input<_range.x)
            _input=_range.x;
        if(_input>_range.y)
            _input=_range.y;
        float xScale = _range.x;
        // Pixels per dB, then the y of 0 dB. With range -100..10 and height 110, yScale is 1 and
        // yZeroOffset is 10, so 10 dB maps to y 0, 0 dB to y 10 and -100 dB to y 110.
        float yScale = this.getHeight() / (_range.y - _range.x);
        float yZeroOffset = this.getHeight() + xScale * yScale;
        return (int)(yZeroOffset - _input * yScale);
    }
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The first argument clears anti-aliasing and the second sets it, so anti-aliasing ends up
        // on.
        PaintFlagsDrawFilter aliasfilter = new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG,Paint.ANTI_ALIAS_FLAG);
        canvas.setDrawFilter(aliasfilter);
        super.dispatchDraw(canvas);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        if(mState.size()>0){
            KSData current=mState.get(0);
            drawKSData(canvas,current,range);
        }
        canvas.restore();

    }
}
