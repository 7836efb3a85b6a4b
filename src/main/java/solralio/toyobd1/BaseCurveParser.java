/*
 * Base for CurveParser implementations, holding shared name constants and a copy of the path
 * string passed to the constructor; a null path throws.
 */
package solralio.toyobd1;

public abstract class BaseCurveParser implements CurveParser {
	
	static final String X = "x";
	static final String Y = "y";	
	static final String POINT = "point";
	static final String CURVE = "curve";
	static final String DESC = "desc";
	static final String UNIT = "unit";	
	static final String INDEX ="index";	
	
	protected final String filePath;
	
	protected BaseCurveParser(String feedUrl)
	{
		filePath = new String(feedUrl);
	}	

}
