/*
 * Pairs a short array with its length, both fixed at construction.
 */
package solralio.toyobd1;

public class KSData {

	public short[] sData;
	public int size;
	
	KSData(int _size){
		size = _size;
		sData = new short[_size];
	}
}
