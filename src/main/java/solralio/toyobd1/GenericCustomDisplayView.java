package solralio.toyobd1;

import android.content.Context;
import android.view.ViewGroup;

import java.text.SimpleDateFormat;
import java.util.LinkedList;

public class GenericCustomDisplayView extends ViewGroup
{
	
	protected Context ctx;

	// Mask selecting which partial display data are shown
	protected int mVisibilityMask = 0;

	public SimpleDateFormat dateFormat;
	public LinkedList<KSData> mState;

	public GenericCustomDisplayView(Context context)
	{
		super(context);
		ctx = context;

		// Two-digit year, precision to the minute, separated only by dashes.
		dateFormat = new SimpleDateFormat("yy-MM-dd-HH-mm");
		mState = new LinkedList<KSData>();
	}
	
	public Context GetContext()
	{
		return ctx;
	}
	
	// Function to use to enable or disable the display of various partial display datas
	public void setDisplayedData(int _visibilityMask)
	{
		mVisibilityMask = _visibilityMask;

		// Request to relayout this view to reflect the changed visibility of some parts
		requestLayout();
	}

	/*
	 * onLayout() function is called when arranging this view child views.
	 * 
	 * In our case, this is the default implementation that does nothing. To be redefined in child classes.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{

	}

}
