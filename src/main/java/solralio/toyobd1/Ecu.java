/*
 * Carries a numeric ECU id; the name argument is not kept.
 */
package solralio.toyobd1;

public class Ecu 
{
	    public int id;
	    Ecu(int _id, String _name)
	    {
	    	id=_id;
	    }
}
