/*
 * Groups a log source's description, MAC address, ECU text and combined value as public strings
 * set once by the constructor.
 */
package solralio.toyobd1;

public class CLogSource{
	public String desc;
	public String conctatValue;
	public String mac;
	public String ecu;
	
	CLogSource(String _desc, String _mac, String _ecu, String _conctatValue){
		desc = _desc;
		mac = _mac;
		ecu = _ecu;
		conctatValue = _conctatValue;
	}
}
