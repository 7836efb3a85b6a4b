package obd;

import solralio.toyobd1.LogEntryInt;

/** The coolant temperature of each raw ECT value: the root's LogEntryInt table. */
public class TemperatureTable {
    public static float[] values = LogEntryInt.ectType0Lookup;
}
