package flags;

import solralio.toyobd1.LogEntryInt;

/** The second oxygen sensor flag of the engine presets: custom shows it, the presets do not. */
public class ConfigFlags {
    public static Boolean customDetails = LogEntryInt.USE_SECOND_OX;
    public static Boolean presetDetails = LogEntryInt.NO_SECOND_OX;
}
