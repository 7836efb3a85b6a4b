/*
 * Gives the engine presets a second set of names: static masks copied from the engineConfig
 * inversion constants, and getters that each return the matching engineConfig value. Construction
 * is passed straight to engineConfig.
 */
package solralio.toyobd1;

import android.content.Context;

/**
 * The other version's name for the root engineConfig presets and their flag masks.
 */
public class ConfigMasks extends engineConfig {
    /**
     * Copied once when the class loads; k_MaskUseF holds the same value as coolantInvertMask, and
     * reassigning any of these primitive copies leaves engineConfig's constants as they were.
     */
    public static int coolantInvertMask = invCoolant, b112Mask = invB112, b113Mask = invB113, b117Mask = invB117,
            acMask = invAC, nswMask = invNSW, b126Mask = invB126, k_MaskUseF = invCoolant;

    public ConfigMasks(int id, String name, int metering, int cylinders, int injectorSize, int events, Boolean details,
                       int tps, int inj, int flags) {
        super(id, name, metering, cylinders, injectorSize, events, details, tps, inj, flags);
    }

    public int getId() {
        return getID();
    }

    public int getCylinders() {
        return getCyl();
    }

    public int getInjectorSize() {
        return getSize();
    }

    /**
     * Details is the preset's getShowOx2 value.
     */
    public Boolean getDetails() {
        return getShowOx2();
    }

    public int getFlags() {
        return getInversionMask();
    }

    public static String[] meteringNames(Context context) {
        return getMeteringStrings(context);
    }

    public static String[] tpsNames(Context context) {
        return getTPSStrings(context);
    }

    public static String[] injNames(Context context) {
        return getINJtrings(context);
    }
}
