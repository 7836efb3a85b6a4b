/*
 * Holds one log record: an id, an ECU number, a timestamp, a MAC address with its description and
 * a frame position (current of total), all read and written through public accessors. CelCode
 * extends it with a numeric code. Each constructor replaces the static date formatter, so all
 * entries share the one made by the most recent construction.
 */
package solralio.toyobd1;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BaseLogEntry {
	int id;
	int ecu;
	Date datetime;
	String DescMAC;
	String MAC;
	
	public int currentFrame;
	public int totalFrame;
	
	public String getDescMAC(){
		return DescMAC;
	}
	public void setDescMAC(String _szDesc){
		DescMAC = _szDesc;
	}
	public String getMAC(){
		return MAC;
	}
	public void setMAC(String _szMAC){
		MAC = _szMAC;
	}
	
	public static SimpleDateFormat dateFormat;
	public BaseLogEntry(){
		currentFrame = 0;
		totalFrame = 0;
		// Only the no-argument constructor sets id to -1; the others take it from the caller.
		id = -1;
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss_SSS");
	}
	public BaseLogEntry(int _id, int _ecu, String _szDesc, String _szMAC){
		currentFrame = 0;
		totalFrame = 0;
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss_SSS");
		id = _id;
		ecu = _ecu;
		DescMAC = _szDesc;
		MAC = _szMAC;
	}
	public BaseLogEntry(int _id, int _ecu, String _szDesc, String _szMAC, int _currentframe, int _totalFrame){
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss_SSS");
		id = _id;
		ecu = _ecu;
		DescMAC = _szDesc;
		MAC = _szMAC;
		currentFrame = _currentframe;
		totalFrame = _totalFrame;
	}
	
	/**
	 * The id byte is sign-extended by setid(int) while the ecu byte goes through
	 * convert_byte_to_int, so bytes 0xFF and 0xFF give id -1 but ecu 255.
	 */
	public BaseLogEntry(byte _id, byte _ecu, String _szDesc, String _szMAC){
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss_SSS");
		setid(_id);
		setecu(_ecu);
		setDescMAC(_szDesc);
		setMAC(_szMAC);
	}
	public void affectation_operator (BaseLogEntry other){
		id = other.id;
		ecu = other.ecu;
		// Only the Date reference is copied, so both entries then share one Date object.
		datetime = other.datetime;
		DescMAC = other.DescMAC;
		MAC = other.MAC;
		currentFrame = other.currentFrame;
		totalFrame = other.totalFrame;
	}
	
	/**
	 * Returns the byte read as unsigned, 0 to 255: a set top bit takes the value masked with 0xFF,
	 * e.g. byte -16 becomes 240, while 0 to 127 pass through unchanged.
	 */
	public static int convert_byte_to_int(byte buffer){
		int firstByte = buffer;
		if ((buffer & 0x80) != 0){
			firstByte = buffer & 0xFF;
			if ((firstByte & 0x80) != (0x80)){
				firstByte+=0x80;
			}
		}
		return firstByte;
	}
	
	public int getid(){
		return id;
	}
	public void setid(int _id){
		id = _id; 
	}
	public int getecu(){
		return ecu;
	}
	public void setecu(byte _ecu){
		ecu = convert_byte_to_int(_ecu);
	}
	public void setecu(int _ecu){
		ecu = _ecu;
	}
	public void setDateTime(Date _datetime){
		datetime = _datetime;
	}
	public Date getDateTime(){
		return datetime;
	}
	public SimpleDateFormat getdateFormat(){
		return dateFormat;
	}

}
