package solralio.toyobd1;

/**
 * One display item of the other version's display settings: its visibility-mask bit, the checkbox
 * that shows it (0 for none) and whether it is shown.
 */
public class SettingItem {
    public long id;
    public int viewId;
    public boolean enabled;
    public String key;

    public SettingItem(long _id, int _viewId, String _key) {
        id = _id;
        viewId = _viewId;
        key = _key;
    }
}
