/*
 * Holds one log record: eight integer analog readings and five digital flags, added to what
 * BaseLogEntry keeps. Values arrive through the full constructor or through affectation_operator,
 * which copies another entry over this one. The get_decoded_* accessors return the analog values
 * as floats. intFromBytes combines two bytes into one integer.
 */
package solralio.toyobd1;

/**
 * Class to represent a single log data entry
 */
public class LogEntry2K15unit extends BaseLogEntry{
    public int            an0;
    public int            an1;
    public int            an2;
    public int            an3;
    public int            an4;
    public int            an5;
    public int            an6;
    public int            an7;
    /**
     * The digital flags are Boolean objects that no constructor sets, so they start as null, not
     * false.
     */
    public Boolean          dig0;
    public Boolean          dig1;
    public Boolean          dig2;
    public Boolean          dig3;
    public Boolean          dig4;

    public static final float ARDUINO_ADC_PRECISION=0.00488758553274682f;
    public LogEntry2K15unit(
            int _an0,
            int _an1,
            int _an2,
            int _an3,
            int _an4,
            int _an5,
            int _an6,
            int _an7,
            String _szDesc,
            String _szMAC)
    {
        // The description and MAC strings go to the base class, and the first two base arguments
        // are fixed at zero.
        super(0,0,_szDesc,_szMAC);
        an0                  = _an0;
        an1                  = _an1;
        an2                  = _an2;
        an3                  = _an3;
        an4                  = _an4;
        an5                  = _an5;
        an6                  = _an6;
        an7                  = _an7;

    }

    /**
     * Calls the implicit no-argument BaseLogEntry constructor. The analog readings start at zero
     * and the flags at null.
     */
    public LogEntry2K15unit()
    {
        an0 = 0;
        an1 = 0;
        an2 = 0;
        an3 = 0;
        an4 = 0;
        an5 = 0;
        an6 = 0;
        an7 = 0;
    }
    public void affectation_operator(LogEntry2K15unit other){
        // Copies the base-class state first, then the eight analog readings from other.
        super.affectation_operator(other);
        an0 = other.an0;
        an1 = other.an1;
        an2 = other.an2;
        an3 = other.an3;
        an4 = other.an4;
        an5 = other.an5;
        an6 = other.an6;
        an7 = other.an7;
    }
    public int intFromBytes(int _low,int _high){
        // The high byte is shifted into bits 8-15 and the low byte added, so high 0x01 and low
        // 0x2C give 300. The low value is added, not masked, so a value outside 0..255 carries
        // into the high part.
        int retval=_high<<8;
        retval+=_low;
        return retval;
    }
    /**
     * Each getter widens the raw reading to float with no scaling, so a stored 512 comes back as
     * 512.0.
     */
    public float get_decoded_an0() {return an0;}
    public float get_decoded_an1() {return an1;}
    public float get_decoded_an2() {return an2;}
    public float get_decoded_an3() {return an3;}
    public float get_decoded_an4() {return an4;}
    public float get_decoded_an5() {return an5;}
    public float get_decoded_an6() {return an6;}
    public float get_decoded_an7() {return an7;}

}
