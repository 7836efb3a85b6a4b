/*
 * Device config built from an int array or a Bundle; its bundles are tagged type 2.
 */
package solralio.toyobd1;

import android.os.Bundle;

public class EepromData2K15 extends Base2k15DeviceConfig
{
    EepromData2K15(){}
    /**
     * Needs at least seven ints: the EEPROM word, five password ints, then the RAM word.
     */
    EepromData2K15(int[] input)
    {
        this.intialization();
        eeprom_boolean_states_word = input[0];
        for ( int i = 0; i < 5; ++i )
            system_password[i] = input[i + 1];
        ram_boolean_state_word = input[6];
    }

    public Bundle toBundle()
    {
        Bundle b = super.toBundle();
        b.putInt("type", 2);
        return b;
    }

    public EepromData2K15(Bundle b)
    {
        super(b);
    }
}
