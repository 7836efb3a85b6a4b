/*
 * Holds a device configuration made of an EEPROM boolean state word, a RAM state word and a
 * five-entry system password. It is built empty, from a seven-int array or from a Bundle, and
 * toBundle writes the fields back under the keys the Bundle constructor reads.
 */
package solralio.toyobd1;

import android.os.Bundle;

public abstract class Base2k15DeviceConfig
{
    public static final int SYSTEM_PASSWORD_LENGTH = 5;

    // Word variables    
    int eeprom_boolean_states_word;
    
    // RAM state word
    int ram_boolean_state_word;
    int[] system_password;    
    
    // Initialization
    protected void intialization()
    {
        // Hard allocation
        system_password         = new int[SYSTEM_PASSWORD_LENGTH];        
        
        eeprom_boolean_states_word = 0;                
        ram_boolean_state_word  = 0;        
    }


    // First constructor
    Base2k15DeviceConfig()
    {
        intialization();
    }

    /**
     * Array layout: input[0] is the EEPROM word, input[1..5] the password and input[6] the RAM
     * word; fewer than seven entries throws ArrayIndexOutOfBoundsException.
     */
    Base2k15DeviceConfig(int []input)
    {    
        intialization();
        
        // Store data locally
        eeprom_boolean_states_word = input[0];
        
        for(int i = 0; i < SYSTEM_PASSWORD_LENGTH; i ++)
            system_password[i] = input[1  +  i];
        
        ram_boolean_state_word = input[6];        
    }
    
    public Bundle toBundle() 
    {
        Bundle b = new Bundle();
        b.putInt("eeprom_boolean_states_word", eeprom_boolean_states_word);
        b.putInt("ram_boolean_state_word", ram_boolean_state_word);                
        b.putIntArray("system_password", system_password);
        // The screens read the two words under these keys
        b.putInt(ChildAbstractActivity.CONFIG_WORD, eeprom_boolean_states_word);
        b.putInt(ChildAbstractActivity.RAM_CONFIG_WORD, ram_boolean_state_word);
        return b;
    }    
    
    
    /**
     * Restores the configuration from a bundle
     */
    public Base2k15DeviceConfig(Bundle b)
    {    
        // intialization is not called here, so missing keys give 0 for both words and a null
        // password, on which getSystemPSWD throws NullPointerException.
        eeprom_boolean_states_word = b.getInt("eeprom_boolean_states_word");
        ram_boolean_state_word = b.getInt("ram_boolean_state_word");
        system_password = b.getIntArray("system_password");
    }
    
    public byte[] getSystemPSWD()
    {
    	byte []password = new byte[SYSTEM_PASSWORD_LENGTH];
    	for(int i = 0; i < SYSTEM_PASSWORD_LENGTH; i ++)
    		password[i] = (byte)system_password[i];
    	
    	return password;
    }    
}
