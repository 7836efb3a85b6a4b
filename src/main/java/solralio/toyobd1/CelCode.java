/*
 * Adds a numeric diagnostic code to a log entry and turns it into text.
 */
package solralio.toyobd1;

import android.content.Context;

public class CelCode extends BaseLogEntry{
	public int code = 0;
	
	CelCode(){
		super();
	}
	
	/**
	 * True only for ECU numbers 1 to 4.
	 */
	public Boolean IsEarlyType(){
		Boolean boolEarly = false;
		switch (ecu){
			case 1:
			case 2:
			case 3:
			case 4:
				boolEarly = true;
				break;
		}
	
		return Boolean.valueOf(boolEarly);
	}
	
	public String getDescription(Context _ctx){
		String szTemp;
		
		// Both branches give the code as decimal text, e.g. 12 gives "12".
		if (IsEarlyType())
			szTemp = String.valueOf(code);
		else
			szTemp = String.valueOf(code);
		
		return szTemp;
	}
}
