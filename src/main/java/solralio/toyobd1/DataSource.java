package solralio.toyobd1;

/**
 * The other version's name for a log source (CLogSource): name is its description, label its
 * spinner text, tableName the table it was read from.
 */
public class DataSource extends CLogSource {
    public String name, label, tableName;

    DataSource(CLogSource source, String table) {
        super(source.desc, source.mac, source.ecu, source.conctatValue);
        name = source.desc;
        label = source.conctatValue;
        tableName = table;
    }
}
