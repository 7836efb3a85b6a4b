package solralio.toyobd1;

/** The other version's name for an export mode (ExtrMode). */
public class ExportMode extends ExtrMode {
    public String label;

    public ExportMode(String _label) {
        super(_label);
        label = _label;
    }
}
