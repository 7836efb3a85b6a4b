/*
 * Draws one dashboard cell as a custom View, in one of several modes chosen by behaviorOnClick: a
 * round dial gauge, a text readout with caption, unit, value and status flag icons, a rich/lean
 * air-fuel panel, or a trip computer button. onDraw measures the view and its parent, draws a
 * border unless the view fills the parent, then hands off to the mode's drawing routine. Touches
 * go through a GestureDetector: a tap toggles full screen or changes trip computer state, and a
 * fling cycles the display configuration or the measurement unit. Those choices are saved in the
 * app's SharedPreferences under keys built from uid, and the constructor reads them back. The
 * gauge's static face is rendered once into a cached bitmap in a unit coordinate space; only the
 * needle is redrawn on each frame.
 */
package solralio.toyobd1;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.LinkedList;
import java.util.List;

/**
 * The gauge drawing state (paints, paths, cached background) is declared after the gesture classes
 * near the end, and is set up only when the view is built with GaugeParameters.
 */
public class CustomImageButton extends View {
    
    /**
     * Chooses what a text-behaviour view draws: 1 shows the gauge and any other value shows text.
     * The constructor overwrites this with the saved value for uid, defaulting to 0, and flings
     * cycle it within 0 .. maxConfigurationValue-1.
     */
    public int iConfiguration = 1;
    /**
     * Number of configurations a fling cycles through; with 2 the value alternates between 0 and
     * 1.
     */
    public int maxConfigurationValue = 2;
    
    public String textValue;
    public int memory_size = 10;
    /**
     * Recent air-fuel samples read by onDrawAFRDisplay: an entry equal to 1 counts as rich, and
     * any other value counts as lean.
     */
    public LinkedList<Integer> mAFRMemory;
    
    /**
     * Value the gauge needle shows; onDrawGaugeDisplay clamps it to the gauge range on each frame.
     */
    public float floatValue;
    public String textUnit;
    
    /**
     * Status icons; the list index of each flag is also its bit position in ImageVisibilityMask.
     */
    private List<Flag> mFlags;   
    private Context ctx;
    private Paint textPaint;
    /**
     * Identifies this button. The parent stores it as its full-screen view, and trip computer taps
     * compare it against the TripComputerView mode constants.
     */
    public int mVisibilityMask;
    /**
     * Bit i set means flag i of mFlags is drawn; bit 1 also selects RICH over LEAN in the air-fuel
     * display.
     */
    public int ImageVisibilityMask;
    
    /**
     * Selects both the drawing routine in onDraw and how taps and flings are handled.
     */
    private int behaviorOnClick;
    private int dayColor;
    private int nightColor;
    private Boolean mFullScreen;
    private String uid;
    
    /**
     * Ensures the saved full-screen state is applied on the first onDraw only, when a parent
     * exists to receive it.
     */
    private Boolean once=false; //DEFAULT ONCE
    private final Handler mHandler;
    private final String label;
    
    /**
     * Chooses between nightColor and dayColor for text; the constructor starts it at daytime.
     */
    private int mLightingMode;
    /**
     * Publishes this view's full-screen state to its parent and asks the parent to lay out again.
     * When full screen is on, the parent's mFullscreenView is set to this view's mask; when it is
     * off, it is set to 0. The cast requires the parent to be a textDisplayView, and nothing
     * happens while the view is not attached to a parent.
     */
    private void toggleFullScreen()
    {
        textDisplayView parent = (textDisplayView)this.getParent();
        if (parent != null)
        {   
            this.setBackgroundColor(Color.TRANSPARENT);
            if (mFullScreen)
            {   
                parent.mFullscreenView = mVisibilityMask;
            }
            else
            {
                parent.mFullscreenView = 0;
            }
            this.setBackgroundColor(Color.TRANSPARENT);
            parent.requestLayout();
        }
    }
    public void SetLightingMode(int _mode)
    {
        mLightingMode = _mode;
    }
    /**
     * Only the NIGHTTIME mode picks nightColor; every other mode value falls back to dayColor.
     */
    private int getForegroundColor()
    {
        switch (mLightingMode)
        {
            case AbstractActivity.NIGHTTIME: return nightColor; 
            default: return dayColor; 
        }
    }
    /**
     * Describes the dial: the arc in degrees, the value range (x is the minimum, y the maximum),
     * the tick density and the label font size in unit coordinates. With the defaults the arc
     * starts at 135 degrees and sweeps 270, covering 0..260.
     */
    static public class GaugeParameters 
    {
        final static public int DEFAULT_NICK_STEP = 5;
        
        public String gaugeTitle = "";
        public float arc_start = 135;
        public float arc_sweep = 270;
        /**
         * Number of ticks per labelled step; every nickSteps-th tick is drawn long and labelled.
         */
        public int nickSteps = DEFAULT_NICK_STEP;
        public int labelSteps = 10;
        public PointF range = new PointF(0, 260);
        public float fontSize = 0.035f;
        
        public String getTitle(){return gaugeTitle;}
        /**
         * Compares field by field so UpdateGaugeParams can skip rebuilding drawing tools when
         * nothing changed. The parameter type is GaugeParameters, so this method is used only when
         * the argument is statically of that type.
         */
        public boolean equals(GaugeParameters ob)
        {
            return ob != null &&
                   gaugeTitle.equals(ob.gaugeTitle) &&
                   arc_start == ob.arc_start &&
                   arc_sweep == ob.arc_sweep &&
                   labelSteps == ob.labelSteps &&
                   nickSteps == ob.nickSteps &&
                   range.x == ob.range.x &&
                   range.y == ob.range.y &&
                   fontSize == ob.fontSize;
        }
    }
    
    /**
     * Lets the user cycle a measurement unit stored in SharedPreferences under shPrefName. The
     * stored value is one of possibleBValues or possibleIValues, and currentUnitIndex points into
     * whichever array is set. When both arrays are set, the Boolean one wins. ctx must be assigned
     * before any method runs.
     */
    static public class MUParameters
    {
        public Context ctx;
        
        public String shPrefName = "";
        public int shDefIValue;
        public Boolean shDefBValue;
        public int currentUnitIndex;

	public int possibleIValues[] = null;
        public Boolean possibleBValues[] = null;

        /**
         * Reads the stored value and points currentUnitIndex at the matching entry. If several
         * entries match, the last one wins. If none match, the index keeps its previous value.
         */
        public void LoadCurrentMU()
        {
            SharedPreferences myPreferences
                = ctx.getSharedPreferences(ctx.getString(R.string.app_name), 0);
            
            if (possibleBValues != null)
            {
                Boolean currentBValue = myPreferences.getBoolean(shPrefName, shDefBValue);
                for (int i = 0; i < possibleBValues.length; i++)
                {
                    if (currentBValue == possibleBValues[i])
                    {
                        currentUnitIndex = i;
                    }
                }
            }
            else if (possibleIValues != null)
            {
                int currentIValue = myPreferences.getInt(shPrefName, shDefIValue);
                for (int i = 0; i < possibleIValues.length; i++)
                {
                    if (currentIValue == possibleIValues[i])
                    {
                        currentUnitIndex = i;
                    }
                }
            }
            
        }
        
        /**
         * Moves to the next unit and wraps to 0 past the end, then persists the new value. For
         * example, with 3 integer values the index goes 2 to 3, wraps to 0, and possibleIValues[0]
         * is saved. If neither array is set, the index still increments but nothing is saved.
         */
        public void cyclePlus()
        {
            currentUnitIndex++;
            
            if (possibleBValues != null)
            {
                // handle boolean values
                if (currentUnitIndex == possibleBValues.length)
                {
                    currentUnitIndex = 0;
                }
                SaveCurrentMU();
            }
            else if (possibleIValues != null)
            {
                // handle numeric values
                if (currentUnitIndex == possibleIValues.length)
                {
                    currentUnitIndex = 0;
                }
                SaveCurrentMU();
            }
        }
        
        /**
         * Mirror of cyclePlus: steps back and wraps from -1 to the last index, then persists.
         */
        public void cycleMinus()
        {
            currentUnitIndex--;
            
            if (possibleBValues != null)
            {
                // handle boolean values
                if (currentUnitIndex < 0)
                {
                    currentUnitIndex = possibleBValues.length-1;
                }
                SaveCurrentMU();
            }
            else if (possibleIValues != null)
            {
                // handle numeric values
                if (currentUnitIndex < 0)
                {
                    currentUnitIndex = possibleIValues.length-1;
                }
                SaveCurrentMU();
            }         
        }
        
        /**
         * Writes the value at currentUnitIndex with commit(), which saves synchronously. The index
         * must be in range for the chosen array.
         */
        public void SaveCurrentMU()
        {
            SharedPreferences myPreferences
                = ctx.getSharedPreferences(ctx.getString(R.string.app_name), 0);
            
            if (possibleBValues != null)
            {
                SharedPreferences.Editor editor = myPreferences.edit();
                editor.putBoolean(shPrefName,possibleBValues[currentUnitIndex]);
                editor.commit(); 
            }
            else if (possibleIValues != null)
            {
                SharedPreferences.Editor editor = myPreferences.edit();
                editor.putInt(shPrefName, possibleIValues[currentUnitIndex]);
                editor.commit(); 
            }
        }
    }
    MUParameters muParams;
    GaugeParameters gaugeParams;
    
    /**
     * Builds the view, hidden (GONE) and transparent, and restores its persisted state.
     * muParams.ctx is set before LoadCurrentMU because that method reads preferences through it.
     * The display configuration is read from key uid and full screen from uid+"FULLSCREEN".
     */
    public CustomImageButton(Context context,List<Flag>  _matchingFlags, String _uid, int _visibilityMask, String _label, String _unit, int _dayColor, int _nightColor, int _behaviorOnClick, GaugeParameters _gaugeParam, MUParameters _muParam, Handler _mHandler)
    {
        super(context);
        ctx = context;
        mHandler = _mHandler;
        uid = _uid;
        if (_muParam != null)
        {
            muParams = _muParam;
            muParams.ctx = ctx;
            muParams.LoadCurrentMU();
        } 
        
        SharedPreferences myPreferences
                = ctx.getSharedPreferences(ctx.getString(R.string.app_name), 0);
        // Default 0 means the text display is shown until a fling selects configuration 1, which
        // shows the gauge.
        iConfiguration = myPreferences.getInt(uid, 0 );
        maxConfigurationValue = 2;
        
        SetLightingMode(AbstractActivity.DAYTIME);
        
        behaviorOnClick = _behaviorOnClick;
        mVisibilityMask = _visibilityMask;
        mFullScreen = false;
        
        label = _label;

        this.setFocusable(true);
        this.setBackgroundColor(Color.TRANSPARENT);
        this.setClickable(true);
        // Starts hidden; the view that owns this button is expected to change the visibility.
        this.setVisibility(View.GONE);
        this.setFocusableInTouchMode(true);  
        
        textPaint = new Paint();
        textPaint.setAntiAlias(true);     
        textValue = "";
        textUnit = _unit;
        
        dayColor = _dayColor;
        nightColor = _nightColor;
        
        mFlags = _matchingFlags;
        // Numbers the flags 1, 2, 3... in list order and decodes each flag's bitmap once, so
        // drawing can reuse it.
        if (mFlags != null)
        {
            int nextID = 1;
            for (Flag curr : mFlags)
            { 
                curr.FlagID = nextID++;
                curr.image =  BitmapFactory.decodeResource(context.getResources(), curr.imageResID);
            } 
        }
        gaugeParams = _gaugeParam;
        // Gauge paints and paths exist only when gauge parameters were given; the gauge drawing
        // code depends on them.
        if (gaugeParams != null)
        {
            initDrawingTools();
        }
        
        this.setOnTouchListener(new OnSwipeTouchListener(ctx));
        
        // Only stored here; it is applied to the parent on the first onDraw through
        // toggleFullScreen.
        mFullScreen
            = myPreferences.getBoolean(uid+"FULLSCREEN", false);
                
        mAFRMemory = new LinkedList<Integer>();
        
        if (isSDK17())
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
    /**
     * Rebuilds the paints and paths and redraws the cached face only when the new parameters
     * differ. gaugeParams must already be non-null, which is the case only for views constructed
     * with gauge parameters.
     */
    public void UpdateGaugeParams(GaugeParameters _param)
    {
        if (!gaugeParams.equals(_param))
        {
            gaugeParams = _param;
            initDrawingTools();
            regenerateBackground();
        }
    }
    /**
     * True on API level 17 and above, where the constructor switches the view to a software layer.
     */
    static boolean isSDK17()
    {
        return (Build.VERSION.SDK_INT >= 17);
    }
    /**
     * Draws visible flags as squares stacked downward from startY at 85% of the width; it matches
     * DrawVerticalLinearFlag except for the x position.
     */
    private void DrawVerticalLinearFlagRightAligned(Canvas canvas, float startY)
    {
        float wd = this.getWidth();
        float ht = this.getHeight();
    
        int count = mFlags.size();
        // Each flag gets an equal share of the remaining height, but never more than a third of
        // it. For example, with ht 300, startY 90 and 2 flags, the section is 210/3 = 70 instead
        // of 105.
        float section = (ht - startY) / count;
        if (count < 4)
        {
            section = (ht - startY) / 3.0f;
        }
        for (int i=0; i < count; i++)
        {
            if ((ImageVisibilityMask & (1<<i)) != 0)
            {
                // The square side equals section, so a flag keeps its slot at index i even when
                // earlier flags are hidden.
                RectF dest = new RectF(wd*0.85f,startY + i*section , wd*0.85f +section, startY + (i+1)*section);
                canvas.drawBitmap(mFlags.get(i).image, null, dest, textPaint);       
            }
        }           
    } 
    
    /**
     * Draws visible flags as squares stacked from startY, placed at 5% of the width.
     */
    private void DrawVerticalLinearFlag(Canvas canvas, float startY)
    {
        float wd = this.getWidth();
        float ht = this.getHeight();
    
        int count = mFlags.size();
        float section = (ht - startY) / count;
        if (count < 4)
        {
            section = (ht - startY) / 3.0f;
        }
        for (int i=0; i < count; i++)
        {
            if ((ImageVisibilityMask & (1<<i)) != 0)
            {
                RectF dest = new RectF(wd*0.05f,startY + i*section , wd*0.05f +section, startY + (i+1)*section);
                canvas.drawBitmap(mFlags.get(i).image, null, dest, textPaint);       
            }
        }           
    }
    
    /**
     * Lays visible flags left to right as squares whose bottom edge sits at 95% of the height. The
     * width is split by the flag count, with at least 3 slots. For example, with wd 300 and 2
     * flags, each square is 100 wide.
     */
    private void DrawHorizontalLinearFlag(Canvas canvas)
    {
        float wd = this.getWidth();
        float ht = this.getHeight();
    
        int count = mFlags.size();
        float section = (wd) / count;
        if (count < 4)
        {
            section = wd / 3.0f;
        }
        for (int i=0; i < count; i++)
        {
            if ((ImageVisibilityMask & (1<<i)) != 0)
            {
                RectF dest = new RectF(i*section, ht*0.95f -section , (i+1)*section, ht*0.95f);
                canvas.drawBitmap(mFlags.get(i).image, null, dest, textPaint); 
            }
        }           
    } 
    
    /**
     * Lays visible flags out in two columns centred at a quarter and three quarters of the width.
     * The number of rows is half the flag count, rounded up. Each flag is a square whose side is
     * the smaller of half the width and the row height. For example, 5 flags in 200x300 give 3
     * rows of 100, with squares of side 100.
     */
    private void DrawVerticalFlagTable(Canvas canvas)
    {
        float wd = this.getWidth();
        float ht = this.getHeight();
        
        int count = mFlags.size();
        if (count%2 != 0)
        {
            count++;
        }
        
        count = count / 2;
        
        float allowableX = wd / 2;
        float allowableY = ht / count;
        float lowest = allowableX;
        if (allowableY < lowest)
        {
            lowest = allowableY;
        }
        
        int rowCount = 0;
        float Yincr = ht / count;
        int drawn_image = 0;
        for (int i=0; i < mFlags.size(); i++)
        {
            if ((ImageVisibilityMask & (1<<i)) != 0)
            {
                // Placement follows the count of flags actually drawn, not the flag index. Even
                // draws go left, odd draws go right, and the row advances after each right-hand
                // flag.
                if (drawn_image%2 == 0)
                {
                    RectF dest = new RectF(wd/4-lowest/2, rowCount*Yincr, wd/4+lowest/2, rowCount*Yincr+lowest);
                    canvas.drawBitmap(mFlags.get(i).image, null, dest, textPaint);
                }
                else
                {
                    RectF dest = new RectF(0.75f*wd-lowest/2, rowCount*Yincr, 0.75f*wd+lowest/2, rowCount*Yincr+lowest);
                    canvas.drawBitmap(mFlags.get(i).image, null, dest, textPaint);
                    rowCount++;
                }   
                drawn_image++;
            }
        }
    }
    
    /**
     * Lays visible flags out in two rows centred at a quarter and three quarters of the height.
     * The number of columns is half the flag count, rounded up. For example, 5 flags give 3
     * columns: the first 3 visible flags fill the top row and the rest start the bottom row again
     * at column 0.
     */
    private void DrawHorizontalFlagTable(Canvas canvas)
    {
        float wd = this.getWidth();
        float ht = this.getHeight();    
        int count = mFlags.size();
        if (count%2 != 0)
        {
            count++;
        }

        count = count / 2;
        
        float allowableX = wd / count;
        float allowableY = ht / 2.0f;
        float lowest = allowableX;
        if (allowableY < lowest)
        {
            lowest = allowableY;
        }
        float Xincr = wd / count;
        int colCount = 0;
        for (int i=0; i < mFlags.size(); i++)
        {
            if ((ImageVisibilityMask & (1<<i)) != 0)
            {
                if (colCount < count)
                {
                    RectF dest = new RectF(colCount*Xincr, ht/4-lowest/2, colCount*Xincr+lowest, ht/4+lowest/2);
                    canvas.drawBitmap(mFlags.get(i).image, null, dest, textPaint);
                }
                else
                {
                    RectF dest = new RectF((colCount-count)*Xincr, 0.75f*ht-lowest/2, (colCount-count)*Xincr+lowest, 0.75f*ht+lowest/2);
                    canvas.drawBitmap(mFlags.get(i).image, null, dest, textPaint);
                }
                colCount++;
            }
        }
    }
          
    /**
     * Draws the label and a RICH or LEAN word, and tints the background by the mix of recent
     * samples in mAFRMemory. Nothing is drawn while no flag bit is set. The text sizes follow the
     * same aspect-ratio rules as the text display.
     */
    protected void onDrawAFRDisplay(Canvas canvas, Boolean textPresentCondition,
        Boolean isVeticalLayoutCondition,     
        Boolean labelPresentCondition,
        Boolean valuePresentCondition,
        float wd, float ht, int wpad, int hpad)
    {
        if (ImageVisibilityMask != 0)
        {
            // second flag set means the mixture is rich
            int currentState;
            // RICH needs at least two flags and bit 1 set; otherwise the state is LEAN.
            if (mFlags.size() > 1)
            {
                int bitToCheck = 1<<1;
                if ((ImageVisibilityMask & bitToCheck) != 0)
                {
                    currentState = 1;
                }
                else
                {
                    currentState = 0;
                }
            }
            else
            {
                currentState = 0;
            }
            
            // The colour starts with full red and green components and no blue. It stays that way
            // when the rich and lean counts are equal, including when the memory is empty.
            int AFRColor = Color.argb(0xff, 0xff, 0xff, 0);             
            float lean_readings=0;
            float rich_readings=0;

            for (int i=0; i < mAFRMemory.size(); i++)
            {
                if (mAFRMemory.get(i) == 1)
                {
                    rich_readings++;
                }
                else
                {   
                    lean_readings++;
                }
            }
        
            // The minority count scales down one channel. For example, with 7 rich and 3 lean
            // samples, red becomes (3/7)*255 = 109 and green stays 255. With the counts reversed,
            // green becomes 109 and red stays 255.
            if (rich_readings > lean_readings)
            {
                AFRColor = Color.argb(0xff, (int)((lean_readings/rich_readings)*0xff), 0xff, 0);
            }
              else if (rich_readings < lean_readings)
            {
                AFRColor = Color.argb(0xff, 0xff, (int)((rich_readings/lean_readings)*0xff), 0);
            }
              float captionSize = 0;
            float valueTextSize = 0;
            float YDrawFlags;
               // Landscape sizing. For example, wd 400 and ht 200 (ratio 0.5) give a caption of 48
               // and a value of 0.2875*400 = 115. A ratio below 0.40 switches both to fractions of
               // the height.
               if ( !isVeticalLayoutCondition)
            {
                   if (labelPresentCondition )
                {
                    captionSize = wd*0.12f;
                    if (ht/wd > 0.74f) 
                    {
                        captionSize = ht*0.25f;
                    }
                    if (ht/wd < 0.40f)
                    {
                        captionSize = ht*0.25f;
                    }
                 
                }
                
                valueTextSize = wd*0.2875f;
                if (ht/wd > 0.56f) 
                {   
                    valueTextSize = wd/3.4f;
                }
                if (ht/wd < 0.40f)
                {
                    valueTextSize = ht*0.65f;
                }
            }
            else
            {
                if (labelPresentCondition )
                {
                    captionSize = ht*0.25f;
                    if (wd/ht > 0.58f) 
                    {
                        captionSize = ht*0.12f;
                    }
                    if (wd/ht < 0.52f)
                    {
                        captionSize = wd*0.12f;
                    }
                }
                textPaint.setTextScaleX(1.0f); 
                valueTextSize = ht*0.65f;
                if (wd/ht > 0.56) 
                {
                    valueTextSize = wd/(3.4f);
                }
                if (wd/ht < 0.52f)
                {
                    valueTextSize = wd*0.35f;
                }
            }
            textPaint.setTextScaleX(1.0f);
            // The label's baseline sits one caption height down; the state word's baseline is one
            // value height below that.
            YDrawFlags = captionSize;
        
            
            textPaint.setColor(getForegroundColor());
            textPaint.setTextSize(captionSize);
            textPaint.setTextScaleX(1.0f);
            textPaint.setTextAlign(Paint.Align.LEFT);
        
            canvas.drawText(label, wpad,YDrawFlags,textPaint);   
        
            textPaint.setTextScaleX(1.0f);
     
            YDrawFlags += (valueTextSize);
        
            textPaint.setColor(getForegroundColor());
            textPaint.setTextSize(valueTextSize);
              textPaint.setTextAlign(Paint.Align.RIGHT);
            
            if (currentState == 1)
            {
                canvas.drawText("RICH", wd*0.95f, YDrawFlags, textPaint);
                setBackgroundColor(AFRColor);
            }
            else
            {
                canvas.drawText("LEAN", wd*0.95f, YDrawFlags, textPaint);
                setBackgroundColor(AFRColor);
            }
            textPaint.setTextScaleX(1.0f);
          }
    }
    /**
     * Draws the text readout: caption and unit on one line, the value right-aligned below it, plus
     * flags. The layout switches between landscape and portrait. If the unit or value is empty,
     * only the flags are drawn, as a two-row table in landscape or a two-column table in portrait.
     */
    protected void onDrawTextDisplay(Canvas canvas, Boolean textPresentCondition,
        Boolean isVeticalLayoutCondition,     
        Boolean labelPresentCondition,
        Boolean valuePresentCondition,
        float wd, float ht, int wpad, int hpad)
    {
        float YDrawFlags;
        if ( !textPresentCondition )
        {
            if (mFlags != null)  
            {
                if (textPresentCondition)
                {
                    DrawVerticalLinearFlag(canvas, ht*0.30f);
                }
                else if (isVeticalLayoutCondition)
                {
                    DrawVerticalFlagTable(canvas);     
                }
                else
                {
                    DrawHorizontalFlagTable(canvas);    
                }
            }
        }
        else  
        {
            if ( !isVeticalLayoutCondition )
            {
                YDrawFlags = 0f;
                
                if (labelPresentCondition )
                {
                    float captionSize = wd*0.12f;
                    if (ht/wd > 0.74f)
                    {
                        captionSize = ht*0.25f;
                    }
                    if (ht/wd < 0.40f)
                    {
                        captionSize = ht*0.25f;
                    }
                    YDrawFlags = captionSize;
       
                    textPaint.setColor(getForegroundColor());
                    textPaint.setTextSize(captionSize);
                    textPaint.setTextScaleX(1.0f);
                    textPaint.setTextAlign(Paint.Align.LEFT);
        
                    canvas.drawText(label, wpad,YDrawFlags,textPaint);
           
                    textPaint.setTextAlign(Paint.Align.RIGHT);
                    canvas.drawText(textUnit, wd*0.95f,YDrawFlags,textPaint);  
                }
                
                if (valuePresentCondition )
                {
                    // In tall landscape cells the value size is set from the value's length, so
                    // longer strings get smaller text. For example, "1234" gives cnt 5, so with wd
                    // 400 the size is 400/(5*0.59) = 135.6. A count below 4 is raised to 4, which
                    // caps the size for short values.
                    float valueTextSize = wd*0.2875f;
                    if (ht/wd > 0.56f) 
                    {   
                        int cnt = textValue.length()+1;
                        if (cnt < 4) cnt = 4;
                        valueTextSize = wd/(cnt*0.59f);
                    }
                    if (ht/wd < 0.40f)
                    {
                        valueTextSize = ht*0.65f;
                    }
                
                    YDrawFlags += (valueTextSize);
        
                    textPaint.setColor(getForegroundColor());
                    textPaint.setTextSize(valueTextSize);
                    textPaint.setTextAlign(Paint.Align.RIGHT);
                
                    canvas.drawText(textValue, wd*0.95f,YDrawFlags,textPaint);
                }
                if (mFlags != null)  
                {
                    DrawVerticalLinearFlag(canvas, ht*0.30f);
                }
            }
            else
            {
                // These bounds compare wd/ht. For ratios between 0.55 and 0.58 neither override
                // applies.
                float upper_treshold = 0.58f;
                float lower_treshold = 0.55f;
                
                YDrawFlags = 0f;
                
                if (labelPresentCondition )
                {
                    float captionSize = ht*0.25f;
                    if (wd/ht > upper_treshold)
                    {
                        captionSize = ht*0.12f;
                    }
                    if (wd/ht < lower_treshold)
                    {
                        captionSize = wd*0.12f;
                    }
                    YDrawFlags = captionSize;
                    
                    textPaint.setColor(getForegroundColor());
                    textPaint.setTextSize(captionSize);
                    textPaint.setTextScaleX(1);
                    textPaint.setTextAlign(Paint.Align.LEFT);
        
                    canvas.drawText(label, wpad,YDrawFlags,textPaint);
 
                    textPaint.setTextAlign(Paint.Align.RIGHT);
                    canvas.drawText(textUnit, wd*0.95f,YDrawFlags,textPaint);   
                }
                
                if (valuePresentCondition )
                {
                    textPaint.setTextScaleX(1.0f);
                    
                    float valueTextSize = ht*0.65f;
                    if (wd/ht > upper_treshold) 
                    {
                        // Same length-based sizing as in landscape, with a 0.60 factor per
                        // character.
                        int cnt = textValue.length()+1;
                        if (cnt < 4) cnt = 4;
                        valueTextSize = wd/(cnt*0.60f);
                    }
                    if (wd/ht < lower_treshold)
                    {
                        valueTextSize = wd*0.35f;
                    }
                    YDrawFlags += valueTextSize;
                    
                    textPaint.setColor(getForegroundColor());
                    textPaint.setTextSize(valueTextSize);
                    textPaint.setTextAlign(Paint.Align.RIGHT);
                
                    canvas.drawText(textValue, wd*0.95f,YDrawFlags,textPaint);
                    textPaint.setTextScaleX(1.0f);
                }
                if (mFlags != null)  
                {
                    DrawHorizontalLinearFlag(canvas);
                }
            }
        }
            
    }
    /**
     * Draws the cached dial face in pixels, then scales the canvas so the unit square maps onto
     * the smaller side, matching how regenerateBackground drew the face. It then clamps and draws
     * the needle in unit coordinates and restores pixel coordinates before drawing the flags.
     */
    protected void onDrawGaugeDisplay(Canvas canvas, Boolean textPresentCondition,
        Boolean isVeticalLayoutCondition,     
        Boolean labelPresentCondition,
        Boolean valuePresentCondition,
        float wd, float ht, int wpad, int hpad)
    {
        if (gaugeParams != null)
        {
            drawBackground(canvas);
            // Using the smaller side keeps the dial round: a 400x300 view maps unit 1.0 to 300
            // pixels, in the top-left corner.
            float scale = getHeight();
            if (scale > getWidth())
            {
                scale = getWidth();
            }
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            canvas.scale(scale, scale);
            UpdateNeedlePosition(floatValue);
            drawHand(canvas);
            canvas.restore();  
            
            if ( !isVeticalLayoutCondition )
            {
                
                if (mFlags != null)  
                {     
                    DrawVerticalLinearFlagRightAligned(canvas, ht*0.30f);
                }
            }
            else
            {
                if (mFlags != null)  
                {     
                    DrawHorizontalLinearFlag(canvas);
                }
            }
        }
    }
    /**
     * Runs on every frame. The first frame applies the saved full-screen state, which needs an
     * attached parent. Then layout flags are computed from the current size, a light grey border
     * is drawn unless the view fills its parent, and behaviorOnClick picks the routine.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (!once)
        {
            once=true;
            if (mFullScreen)
            {
                toggleFullScreen();
            }
        }
        
        super.onDraw(canvas);
        canvas.save();
        
        float wd = this.getWidth();
        float ht = this.getHeight();
        
        // The cast requires the parent to be a CustomDisplayView; its size is used only to detect
        // full screen.
        CustomDisplayView parent = (CustomDisplayView) this.getParent();
        
        float pwd = parent.getWidth();
        float pht = parent.getHeight();
        // Padding scales with the view: for example, a width of 400 gives wpad 10.
        int hpad = (int)(ht/43);
        int wpad = (int)(wd/40);
        
        Boolean isVeticalLayoutCondition = ( ht > wd);
        
        Boolean isFullScreenCondition = ((ht == pht)&&(wd == pwd));
        
        
        Boolean labelPresentCondition = (textUnit != null  && !textUnit.isEmpty());
        
        Boolean valuePresentCondition = (textValue != null  && !textValue.isEmpty());
        
        // True only when both the unit and the value are non-empty; it decides between the text
        // layout and the flags-only layout.
        Boolean textPresentCondition = (((textUnit != null  && !textUnit.isEmpty())) && (textValue != null  && !textValue.isEmpty()));
        
        if ( !isFullScreenCondition )
        {
            float oldwidth = textPaint.getStrokeWidth();
            textPaint.setStrokeWidth(1);
            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setColor(Color.LTGRAY);
            canvas.drawRect(new RectF(0,0,wd,ht), textPaint);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setStrokeWidth(oldwidth);
        }
                
        switch (behaviorOnClick)
        {
        case CustomDisplayView.TEXTDISPLAYBEHAVIOR:
            switch(iConfiguration)
            {
            // The text behaviour shows the gauge for configuration 1 and text for any other value.
            case 1:
            {
                onDrawGaugeDisplay(canvas,textPresentCondition,isVeticalLayoutCondition,
                    labelPresentCondition, valuePresentCondition,
                    wd, ht, wpad, hpad);
            }
            break; 
            default:
            {    
                onDrawTextDisplay(canvas,textPresentCondition,isVeticalLayoutCondition,
                    labelPresentCondition, valuePresentCondition,
                    wd, ht, wpad, hpad);
            }
            break;
            }
        break;            
        // Trip computer buttons show centred text. In landscape, the unit is drawn at 75% of the
        // height. In portrait, the unit and then the label are stacked at 35% of the width each.
        // For example, with wd 100 the baselines are at 35 and 70.
        case CustomDisplayView.TRIPCOMPUTERDISPLAY:
            
            float YDrawFlags;
            
            if ( !isVeticalLayoutCondition )
            {
                if (labelPresentCondition)
                {
                    float captionSize = ht*0.75f;
                    YDrawFlags = captionSize;
                    textPaint.setColor(getForegroundColor());
                    textPaint.setTextSize(captionSize);
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(textUnit, wd*0.5f,YDrawFlags,textPaint);
                }  
            }
            else
            {
                if (labelPresentCondition)
                {
                    float captionSize = wd*0.35f;
                    YDrawFlags = captionSize;
                    textPaint.setColor(getForegroundColor());
                    textPaint.setTextSize(captionSize);
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(textUnit, wd*0.5f,YDrawFlags,textPaint);
                } 
                if ((label != null) && !label.isEmpty())
                {
                    float captionSize = wd*0.35f;
                    YDrawFlags = captionSize;
                    textPaint.setColor(getForegroundColor());
                    textPaint.setTextSize(captionSize);
                    textPaint.setTextAlign(Paint.Align.CENTER);
                
                    canvas.drawText(label, wd*0.5f,YDrawFlags + wd*0.35f,textPaint);
                }
            }
         
           
        // The trip computer case falls through to here, so code placed between them would also
        // run for it.
        default: break;
        case CustomDisplayView.AFRDISPLAYBEHAVIOR:
            onDrawAFRDisplay(canvas,textPresentCondition,isVeticalLayoutCondition,
                labelPresentCondition, valuePresentCondition,
                wd, ht, wpad, hpad);
            break;
        }
    }
    
    /**
     * Because the preferred size passed to getMeasurement is the spec size itself, every measure
     * mode returns exactly the size the parent offered.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMNeasureSpec) {
        int measuredWidth = measureWidth(widthMeasureSpec);
        int measuredHeight = measureHeight(heightMNeasureSpec);

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    //when ViewGroup calls child.measure(), onMeasure() will be called.
    private int measureWidth(int measureSpec) {
        int preferred = MeasureSpec.getSize(measureSpec);
        return getMeasurement(measureSpec, preferred);
    }
    
    private int measureHeight(int measureSpec) {
        int preferred = MeasureSpec.getSize(measureSpec);
        return getMeasurement(measureSpec, preferred);
    }

    /**
     * The AT_MOST branch takes the minimum of two equal values, and the unspecified branch returns
     * the spec size unchanged.
     */
    private int getMeasurement(int measureSpec, int preferred) {
        int specSize = MeasureSpec.getSize(measureSpec);
        int measurement = 0;

        switch(MeasureSpec.getMode(measureSpec)) {
        case MeasureSpec.EXACTLY:
        // This means the width of this view has been given.
            measurement = specSize;
        break;
        case MeasureSpec.AT_MOST:
        // Take the minimum of the preferred size and what
        // we were told to be.
            measurement = Math.min(preferred, specSize);
        break;
        default:
            measurement = preferred;
        break;
        }
        return measurement;
    }
    public String getLabel(){return label;}     

    @Override
    protected void onAttachedToWindow(){
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow(){
        super.onDetachedFromWindow();
    }
    /**
     * Sends every touch on this view to a GestureDetector, which returns whether it used the
     * event.
     */
    private class OnSwipeTouchListener implements OnTouchListener {
        private final GestureDetector gestureDetector;

        public OnSwipeTouchListener(Context ctx){
            gestureDetector = new GestureDetector(ctx, new GestureListener(ctx));
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return gestureDetector.onTouchEvent(event);
        }
    
        private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

            /**
             * Both limits are in pixels and pixels per second. A fling must exceed both along an
             * axis to count.
             */
            private static final int SWIPE_THRESHOLD = 70;
            private static final int SWIPE_VELOCITY_THRESHOLD = 70;
            
            public GestureListener(Context _ctx)
            {

            }

            @Override
            public boolean onDown(MotionEvent e) {
                // Opaque blue press highlight. Returning true from onDown keeps the rest of the
                // gesture coming to this listener; it is cleared again on tap (trip computer) or
                // fling.
                CustomImageButton.this.setBackgroundColor(0xff << 24 |  0 << 16 |  0 << 8 |  0xff );
                return true;
            }
            
            /**
             * Returns true for every behaviour. Trip computer taps change the parent's units, page
             * or actions and clear the press highlight. Text and air-fuel taps toggle full screen
             * and save it.
             */
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                switch (behaviorOnClick)
                {
                default:
                    break;
                case CustomDisplayView.TRIPCOMPUTERDISPLAY:
                {
                    // The parent must be a TripComputerView for the trip computer behaviour; the
                    // cast throws otherwise.
                    TripComputerView parent = (TripComputerView)CustomImageButton.this.getParent();
                    CustomImageButton.this.setBackgroundColor(Color.TRANSPARENT);
                    // For the trip computer the visibility mask identifies which button this is.
                    // Fuel unit cycles 0..2, distance unit 0..1, and the page index is clamped to
                    // 0 .. maxPageIndex-1. A mask not listed does nothing.
                    if (mVisibilityMask == TripComputerView.FUEL_MODE)
                    {
                        parent.fuelUnit++;
                        if (parent.fuelUnit > 2)
                        {
                            parent.fuelUnit =0;
                        }
                        parent.invalidate();
                    }
                    else if (mVisibilityMask == TripComputerView.DISTANCE)
                    {
                        parent.distanceUnit++;
                        if (parent.distanceUnit > 1)
                        {
                            parent.distanceUnit =0;
                        }
                        parent.invalidate();
                    }
                    else if (mVisibilityMask == TripComputerView.RESET)
                    {
                        // The reset and ECU actions run 100 ms later on the parent's handlers
                        // instead of inside the touch callback.
                        parent.tripResetButtonHandler.postDelayed(parent.tripResetRunnable, 100);
                    }
                    else if (mVisibilityMask == TripComputerView.LAST)
                    {
                        parent.pageIndex--;
                        if (parent.pageIndex < 0)
                        {
                            parent.pageIndex = 0;
                        }
                        parent.invalidate();
                    }
                    else if (mVisibilityMask == TripComputerView.NEXT)
                    {
                        parent.pageIndex++;
                        if (parent.pageIndex > (parent.maxPageIndex-1))
                        {
                            parent.pageIndex = parent.maxPageIndex-1;
                        }
                        parent.invalidate();
                    }
                    else if (mVisibilityMask == TripComputerView.ECU_SEL)
                    {
                        parent.ChangeECUHandler.postDelayed(parent.ChangeECURunnable, 100);
                    }
                } 
                break;
                case CustomDisplayView.TEXTDISPLAYBEHAVIOR:
                case CustomDisplayView.AFRDISPLAYBEHAVIOR:
                {
                    
                    // The new state is saved with commit() before the parent is updated, so the
                    // next construction of this view restores it.
                    mFullScreen = !mFullScreen;
                    SharedPreferences myPreferences
                            = ctx.getSharedPreferences(ctx.getString(R.string.app_name), 0);
            
                    SharedPreferences.Editor editor = myPreferences.edit();
                    editor.putBoolean(uid+"FULLSCREEN",mFullScreen);
                    editor.commit();
                    toggleFullScreen();
                } 
                break;
                }
                return true;
            }

            /**
             * Clears the press highlight for any fling, but acts only for text-behaviour views
             * that have a gauge. A horizontal fling cycles iConfiguration and saves it under uid.
             * A vertical fling cycles the measurement unit and asks the handler to rebuild the
             * layout. Returns true only when this path completes without an exception.
             */
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                boolean result = false;
                CustomImageButton.this.setBackgroundColor(Color.TRANSPARENT);
                switch (behaviorOnClick)
                {        
                case CustomDisplayView.TEXTDISPLAYBEHAVIOR:
                {
                if (gaugeParams != null) 
                {
                    try {
                        float diffY = e2.getY() - e1.getY();
                        float diffX = e2.getX() - e1.getX();
                        
                        float diff = diffX;
                        float velocity = velocityX;
                        float diffMU = diffY;
                        float velocityMU = velocityY;
                        
                        // A right swipe moves to the next configuration and a left swipe to the
                        // previous one, wrapping within 0 .. maxConfigurationValue-1. With the
                        // value 2, both directions alternate between 0 and 1.
                        if (Math.abs(diff) > SWIPE_THRESHOLD && Math.abs(velocity) > SWIPE_VELOCITY_THRESHOLD) {
                            if (diff > 0) 
                            {
                                iConfiguration++;
                                if (iConfiguration > (maxConfigurationValue-1))
                                {
                                    iConfiguration =0;
                                }   
                            }
                            else
                            {
                                iConfiguration--;
                                if (iConfiguration < 0)
                                {
                                    iConfiguration = maxConfigurationValue-1;
                                }
                            } 
                            SharedPreferences myPreferences
                                = ctx.getSharedPreferences(ctx.getString(R.string.app_name), 0);
            
                            SharedPreferences.Editor editor = myPreferences.edit();
                            editor.putInt(uid,iConfiguration);
                            editor.commit();
                        }
                        
                        if (muParams != null) {         
                            

                            // A downward swipe (positive diffY) moves to the next unit and an
                            // upward swipe to the previous one. Both axes are checked
                            // independently, so one diagonal fling can change both.
                            if (Math.abs(diffMU) > SWIPE_THRESHOLD && Math.abs(velocityMU) > SWIPE_VELOCITY_THRESHOLD) {
                                if (diffMU > 0) 
                                {  
                                    muParams.cyclePlus();
                                }
                                else
                                {
                                    muParams.cycleMinus();
                                }
                                
                                if (mHandler!=null)
                                {
                                    mHandler.obtainMessage(AbstractActivity.MESSAGE_UPDATE_LAYOUT, 0, 0, null).sendToTarget();
                                }
                            }
                        }
                        
                        // The parent is redrawn even when neither threshold was passed; the cast
                        // requires the parent to be a textDisplayView.
                        textDisplayView parent = (textDisplayView)CustomImageButton.this.getParent();
                        parent.invalidate();
                        result = true;
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
                }
                // The text case falls through to here.
                default: break;
                }
                return result;
            }
        }
    }

    /**
     * Needle value after clamping by UpdateNeedlePosition, in gauge units rather than degrees.
     */
    private float handTarget = 0;
    
    private RectF rimRect;
    private Paint rimPaint;
    private Paint rimCirclePaint;
    
    private RectF faceRect;
    private Bitmap faceTexture;
    private Paint facePaint;
    private Paint rimShadowPaint;
    
    private Paint scalePaint;
    private RectF scaleRect;
    private Paint labelPaint;
    private int totalNicks = 0;
    /**
     * Three concentric arcs over the same angles. Ticks run from the outer arc to the inner one,
     * or to the further-in big arc for labelled ticks.
     */
    private Path scalePath,scalePathInner,scalePathBigInner;
    private RectF scalePathInnerRect, scalePathBigRect;
    private RectF labelRect;
    private Path labelPath;
    private Paint BigPaint;

    private Paint handPaint;
    private Paint needlePaint;

    private Path handPath;
    
    private Bitmap background; // holds the cached static part
    /**
     * Draws the oval with its geometry and stroke multiplied by 100 and the canvas shrunk by the
     * same factor. The result lands where drawing the rectangle at the given scale would put it,
     * but uses larger coordinate values. The paint's stroke width is restored afterwards.
     */
    public static void drawOval(Canvas canvas, RectF rectangle, Paint paint, float scale) 
    {    
        float originalStrokeWidth = paint.getStrokeWidth();
        float upScaling = 100.0f;
        paint.setStrokeWidth(originalStrokeWidth*upScaling);
        
        canvas.save();
        RectF newRect = new RectF();
        
        newRect.left = (rectangle.left * upScaling);
        newRect.top = (rectangle.top * upScaling);
        newRect.right = (rectangle.right *  upScaling);
        newRect.bottom = (rectangle.bottom *  upScaling);
        canvas.scale(scale/upScaling , scale/upScaling );
        canvas.drawOval(newRect, paint);
        canvas.restore();
        paint.setStrokeWidth(originalStrokeWidth);
    }
    
    /**
     * Fills the rim with its gradient, then outlines it.
     */
    private void drawRim(Canvas canvas)
    {
        canvas.drawOval(rimRect, rimPaint);
        drawOval(canvas, rimRect, rimCirclePaint,1);
    }
    /**
     * Fills the face with the tiled texture, outlines it, then overlays the edge shadow.
     */
    private void drawFace(Canvas canvas)
    {
        canvas.drawOval(faceRect, facePaint);
        drawOval(canvas,faceRect, rimCirclePaint,1);
        canvas.drawOval(faceRect, rimShadowPaint);
    }
    
    /**
     * Draws text with the paint temporarily set to size 10 and the canvas scaled so the visible
     * size is unchanged. For example, a size of 0.035 gives textScaling 285.7; the text is drawn
     * at (x*285.7, y*285.7) on a canvas scaled by 1/285.7. The paint's stroke width and text size
     * are restored afterwards.
     */
    public static void drawScaledText(Canvas canvas, String text, float x, float y, Paint paint, float scale) 
    {    
        float originalStrokeWidth = paint.getStrokeWidth();
        float originalTextSize = paint.getTextSize();
        float textScaling = 10.0f / originalTextSize;
        paint.setStrokeWidth(originalStrokeWidth*textScaling);
        paint.setTextSize(originalTextSize*textScaling);
        
        canvas.save();
        canvas.scale(scale/textScaling , scale/textScaling );
        canvas.drawText(text, x*textScaling, y*textScaling, paint);
        canvas.restore();
        paint.setStrokeWidth(originalStrokeWidth);
        paint.setTextSize(originalTextSize);
        
        
    }
    /**
     * Converts a tick index to the gauge value it labels. With the defaults, the range 0..260 over
     * 130 ticks is 2 per tick, so tick 10 shows "20". The result is truncated to an int.
     */
    private int nickToDegree(int nick)
    {
        float nickValue = (gaugeParams.range.y - gaugeParams.range.x)/totalNicks;
        return (int)(gaugeParams.range.x + (nick*nickValue));
    }
    /**
     * Draws the outer scale circle and then totalNicks+1 ticks placed by length along the arcs.
     * Each tick i lands at fraction i/(totalNicks+1) of each arc. Every nickSteps-th tick gets a
     * long bold line and a numeric label on the label arc.
     */
    private void drawScale(Canvas canvas)
    {     
        
        drawOval(canvas, scaleRect, scalePaint,1);
        
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        
        final int drawnNicks = totalNicks + 1;
        for (int i=0; i<drawnNicks; ++i)
        {      
            PathMeasure pmScaleOuter = new PathMeasure(scalePath,false);
            float[] aCoordinatesScale = { 0, 0 };
            pmScaleOuter.getPosTan(pmScaleOuter.getLength()*(1.0f/(drawnNicks)*i), aCoordinatesScale, null);
            PathMeasure pmScaleInner = new PathMeasure(scalePathInner,false);
            float[] aCoordinatesScaleOuter = { 0, 0 };
            pmScaleInner.getPosTan(pmScaleInner.getLength()*(1.0f/(drawnNicks)*i), aCoordinatesScaleOuter, null);
            // With the defaults, every 5th tick is labelled, giving labels at 0, 10, 20 ... 260.
            if(i % gaugeParams.nickSteps == 0 )
            {
                String valueString = Integer.toString(nickToDegree(i));
                
                PathMeasure pmScale = new PathMeasure(labelPath,false);
                float[] aCoordinates = { 0, 0 };
                pmScale.getPosTan(pmScale.getLength()*(1.0f/(drawnNicks)*i), aCoordinates, null);  
                
                PathMeasure pmBig = new PathMeasure(scalePathBigInner,false);
                float[] aCoordinatesBig = { 0, 0 };
                pmBig.getPosTan(pmBig.getLength()*(1.0f/(drawnNicks)*i), aCoordinatesBig, null);
                canvas.drawLine(aCoordinatesScale[0], aCoordinatesScale[1],aCoordinatesBig[0], aCoordinatesBig[1], BigPaint);
                drawScaledText(canvas, valueString, aCoordinates[0], aCoordinates[1], scalePaint,1);
            }
            else
            {
                canvas.drawLine(aCoordinatesScale[0], aCoordinatesScale[1],aCoordinatesScaleOuter[0], aCoordinatesScaleOuter[1], needlePaint);
            }
        }
        canvas.restore();
    }
    /**
     * Maps a gauge value to a rotation in degrees for the needle. With the defaults, value 0 gives
     * -135, which swings the upward-pointing needle tip to 135 degrees, the arc start. Value 260
     * gives -135 + (270 - 270/130) = 132.9.
     */
    private float degreeToAngle(float value)
    {
        float ret_val =  - gaugeParams.arc_start + ((gaugeParams.arc_sweep - (gaugeParams.arc_sweep/totalNicks) )
                        *(value - gaugeParams.range.x)/(gaugeParams.range.y - gaugeParams.range.x));
        return ret_val;
    }

    private void drawTitle(Canvas canvas)
    {
       String title = gaugeParams.getTitle();
       // Centred horizontally at x 0.5 and drawn at 0.75 of the unit height, below the pivot.
       drawScaledText(canvas, title, 0.5f, 0.75f, BigPaint, 1);      
    }
    
    /**
     * Builds the needle in unit coordinates pointing up from the pivot at (0.5, 0.5), after
     * rotating the canvas by the angle for handTarget. The path is a thin quad running from 0.12
     * below the pivot to 0.32 above it. A filled pin circle of radius 0.05 covers the pivot.
     */
    private void drawHand(Canvas canvas) 
    {
        float handAngle = degreeToAngle(handTarget);
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        
        final float scale = 1.0f;
        final float grip_len = 0.12f;
        final float grip_half_width = 0.0075f;
        final float point_len = 0.32f;
        final float point_half_width = 0.0075f;
        final float center_pin_radius = 0.05f;
        PointF needlePin = new PointF(0.5f,0.5f);
        canvas.rotate(handAngle, needlePin.x, needlePin.y);
        
        handPath = new Path();
        handPath.moveTo(needlePin.x, needlePin.y + scale * grip_len);
        
        handPath.lineTo(needlePin.x - scale * grip_half_width, needlePin.y + scale * grip_len);
        
        handPath.lineTo(needlePin.x - scale * point_half_width, needlePin.y - scale * point_len);
        
        handPath.lineTo(needlePin.x + scale * point_half_width, needlePin.y - scale * point_len);
        
        handPath.lineTo(needlePin.x + scale * grip_half_width, needlePin.y + scale * grip_len);
        
        handPath.lineTo(needlePin.x, needlePin.y + scale * grip_len);

        handPath.addCircle(needlePin.x, needlePin.y, scale * center_pin_radius, Path.Direction.CW);
        
        canvas.drawPath(handPath,handPaint);
        canvas.drawCircle(needlePin.x, needlePin.y, scale * center_pin_radius,BigPaint);

        canvas.restore();
    }
    
    /**
     * Both branches draw the cached bitmap at the origin with no scaling.
     */
    private void drawBackground(Canvas canvas) 
    {
        if (background != null)
        {
            if (getWidth() > getHeight())
            {
                canvas.drawBitmap(background,0,0,backgroundPaint);
            }
            else
            {
                canvas.drawBitmap(background,0,0,backgroundPaint);
            }
        }
    }
    private Paint backgroundPaint;
    /**
     * The cached face depends on the pixel size, so it is rebuilt on each size change for gauge
     * views.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) 
    {
        if (gaugeParams != null)
        {
            regenerateBackground();
        }
    }
    /**
     * Recycles the previous bitmap before allocating a new one at the view's pixel size. It scales
     * by the smaller side so the unit-square drawing code fills a square in the top-left corner,
     * the same mapping onDrawGaugeDisplay uses for the needle.
     */
    private void regenerateBackground() {
        // free the old bitmap
        if (background != null) {
            background.recycle();
        }
        
        background = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas backgroundCanvas = new Canvas(background);
        float smaller = getWidth();
        
        if (smaller > getHeight())
        {
            smaller = getHeight();
        }
        backgroundCanvas.scale(smaller, smaller);        
        drawRim(backgroundCanvas); 
        drawFace(backgroundCanvas);
        
        drawScale(backgroundCanvas);    
        drawTitle(backgroundCanvas);           
    }   
    /**
     * Creates every paint and path the gauge uses, all in unit coordinates (0..1). It must run
     * before regenerateBackground or any gauge drawing, and again whenever gaugeParams changes.
     */
    private void initDrawingTools() {
        // Total ticks over the range. For example, (260 - 0) / 10 * 5 = 130, which is one tick per
        // 2 units.
        totalNicks = (int)((gaugeParams.range.y - gaugeParams.range.x) / gaugeParams.labelSteps  * gaugeParams.nickSteps);
    
        rimRect = new RectF(0.01f, 0.01f, 0.99f, 0.99f);
        rimPaint = new Paint();
        rimPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        rimPaint.setShader(new LinearGradient(0.4f, 0.0f, 0.6f, 1.0f,
                Color.rgb(0xf0, 0xf5, 0xf0),
                Color.rgb(0x30, 0x31, 0x30),
                Shader.TileMode.CLAMP));
        rimCirclePaint = new Paint();
        rimCirclePaint.setAntiAlias(true);
        rimCirclePaint.setStyle(Paint.Style.STROKE);
        rimCirclePaint.setColor(Color.argb(0x4f, 0x33, 0x36, 0x33));
        rimCirclePaint.setStrokeWidth(0.005f);
        float rimSize = 0.02f;
        // The face sits 0.02 inside the rim, and the scale, tick and label arcs sit 0.03, 0.06,
        // 0.08 and 0.13 inside the face edge.
        faceRect = new RectF();
        faceRect.set(rimRect.left + rimSize, rimRect.top + rimSize,
                rimRect.right - rimSize, rimRect.bottom - rimSize);
        faceTexture = BitmapFactory.decodeResource(getContext().getResources(), 
                                                   R.drawable.plastic);
        BitmapShader paperShader = new BitmapShader(faceTexture, 
                                                    Shader.TileMode.MIRROR,Shader.TileMode.MIRROR);
        
        Matrix paperMatrix = new Matrix();
        facePaint = new Paint();
        facePaint.setFilterBitmap(true);
        // Scales the texture down to one unit, so one copy spans the unit face and MIRROR tiles it
        // beyond.
        paperMatrix.setScale(1.0f / faceTexture.getWidth(), 1.0f / faceTexture.getHeight());
        paperShader.setLocalMatrix(paperMatrix);
        facePaint.setStyle(Paint.Style.FILL);
        facePaint.setShader(paperShader);
        
        rimShadowPaint = new Paint();
        // Gradient positions start at 0.96 of the face radius, so only the outer ring of the face
        // is shaded.
        rimShadowPaint.setShader(new RadialGradient(0.5f, 0.5f, faceRect.width() / 2.0f,
                new int[] { 0x00000000, 0x00000500, 0x50000500 },
                new float[] { 0.96f, 0.96f, 0.99f },Shader.TileMode.MIRROR));
        rimShadowPaint.setStyle(Paint.Style.FILL);
        
        scalePaint = new Paint();
        scalePaint.setStyle(Paint.Style.STROKE);
        scalePaint.setColor(Color.BLACK);
        scalePaint.setStrokeWidth(0.005f);
        scalePaint.setAntiAlias(true);
        scalePaint.setTextSize(gaugeParams.fontSize);
        scalePaint.setTypeface(Typeface.SANS_SERIF);
        scalePaint.setTextScaleX(0.8f);
        scalePaint.setTextAlign(Paint.Align.CENTER);
        
        
        BigPaint = new Paint();
        BigPaint.setStyle(Paint.Style.FILL);
        BigPaint.setColor(Color.BLACK);
        BigPaint.setStrokeWidth(0.0075f);
        BigPaint.setAntiAlias(true);
        BigPaint.setTextSize(0.075f);
        BigPaint.setTypeface(Typeface.DEFAULT_BOLD);
        BigPaint.setTextScaleX(0.8f);
        BigPaint.setTextAlign(Paint.Align.CENTER); 
        BigPaint.setStyle(Paint.Style.FILL);       
        
        
        labelPaint = new Paint();
        labelPaint.setStyle(Paint.Style.STROKE);
        labelPaint.setColor(0x9f004d0f);
        labelPaint.setStrokeWidth(0.005f);
        labelPaint.setAntiAlias(true);
        labelPaint.setTextSize(0.035f);
        labelPaint.setTypeface(Typeface.SANS_SERIF);
        labelPaint.setTextScaleX(0.8f);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        
        
        float scalePosition = 0.03f;
        scaleRect = new RectF();
        scaleRect.set( faceRect.left + scalePosition,faceRect.top + scalePosition,faceRect.right - scalePosition, faceRect.bottom - scalePosition);
        scalePath = new Path();
        scalePath.addArc(scaleRect,gaugeParams.arc_start,gaugeParams.arc_sweep);
        
        float scalePathInnerPosition = 0.06f;
        scalePathInnerRect = new RectF();
        scalePathInnerRect.set( faceRect.left + scalePathInnerPosition,faceRect.top + scalePathInnerPosition,faceRect.right - scalePathInnerPosition, faceRect.bottom - scalePathInnerPosition);
        scalePathInner = new Path();
        scalePathInner.addArc(scalePathInnerRect,gaugeParams.arc_start,gaugeParams.arc_sweep);
        
        float scalePathBigPosition = 0.08f;
        scalePathBigRect = new RectF();
        scalePathBigRect.set( faceRect.left + scalePathBigPosition,faceRect.top + scalePathBigPosition,faceRect.right - scalePathBigPosition, faceRect.bottom - scalePathBigPosition);
        scalePathBigInner = new Path();
        scalePathBigInner.addArc(scalePathBigRect,gaugeParams.arc_start,gaugeParams.arc_sweep); 
 
        float labelPosition = 0.13f;
        labelRect = new RectF();
        labelRect.set( faceRect.left + labelPosition,faceRect.top + labelPosition,faceRect.right - labelPosition, faceRect.bottom - labelPosition);
        labelPath = new Path();
        labelPath.addArc(labelRect,gaugeParams.arc_start,gaugeParams.arc_sweep);
        
        needlePaint = new Paint();
        needlePaint.setColor(0xaf946109);
        needlePaint.setAntiAlias(true);
        needlePaint.setTypeface(Typeface.DEFAULT_BOLD);
        needlePaint.setTextAlign(Paint.Align.CENTER);
        needlePaint.setTextSize(0.075f);
        needlePaint.setTextScaleX(0.8f);
        
        handPaint = new Paint();
        handPaint.setAntiAlias(true);
        handPaint.setColor(0xaf946109);
        handPaint.setStyle(Paint.Style.FILL);
        handPaint.setDither(true);
        handPaint.setStrokeJoin(Paint.Join.ROUND);
        handPaint.setStrokeCap(Paint.Cap.ROUND);
        handPath = null;
        
        backgroundPaint = new Paint();
        backgroundPaint.setFilterBitmap(true);
    }
    /**
     * Keeps the needle on the dial by clamping to the range. For example, with a range of 0..260,
     * 300 becomes 260 and -5 becomes 0.
     */
    public void UpdateNeedlePosition(float _data){
        float aligned_data = _data;
        if(aligned_data < gaugeParams.range.x)
            aligned_data = gaugeParams.range.x;
        else if(aligned_data > gaugeParams.range.y)
            aligned_data = gaugeParams.range.y;
        handTarget = aligned_data;
    }
}
