/*
 * Holds one SimpleDateFormat pattern with the date, the time to seconds, then an underscore and
 * milliseconds.
 */
package solralio.toyobd1;

import java.text.SimpleDateFormat;

public class AbstractDateFormatRelated 
{
	SimpleDateFormat dateFormat;
	
	AbstractDateFormatRelated()
	{
		dateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss_SSS" );
	}
	
}
