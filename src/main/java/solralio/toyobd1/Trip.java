/*
 * Holds one trip's distance, fuel used, start time as text and elapsed time in public fields; the
 * no-argument constructor starts with zero amounts and an empty start time.
 */
package solralio.toyobd1;

import java.util.Date;

public class Trip{
	
	private void printDifference(Date startDate, Date endDate){
	}
	
	public String mTime_of_start;
	public long	mTime_lapse;
	public float mDistance;
	public float mFuel_used;
	
	public Trip(){
		mDistance = 0.0f;
		mFuel_used = 0.0f;
		mTime_of_start = "";
		mTime_lapse = 0;
	}
	
	public Trip(float _distance, float _fuel_used, String _time_of_start, long _time_lapse){
		mDistance = _distance;
		mFuel_used = _fuel_used;
		mTime_of_start = _time_of_start;
		mTime_lapse = _time_lapse;
	}
}
