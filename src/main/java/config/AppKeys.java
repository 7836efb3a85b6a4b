/*
 * Builds the display on/off items and loads or saves their enabled flags in the app-name
 * preferences file. Each item pairs a visibility-mask bit with a checkbox view and a preference
 * key. The constructor fills the primary and secondary lists first, then derives the two graph
 * lists from them; the graph copies share ids but carry keys prefixed "GRAPH_". getItem searches
 * the primary and secondary lists for an id and getGraphItem searches the graph lists, while load
 * and save walk all four lists plus the GRAPH_SPECIFIED flag.
 */
package config;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import solralio.toyobd1.EngineSpecConfig;
import solralio.toyobd1.R;
import solralio.toyobd1.SettingItem;
import solralio.toyobd1.displayPreset;

/**
 * The display items of the other version's display settings, under the visibility-mask bits and
 * the SHOW_* preferences that TOYOBD1Activity reads; graph items keep a GRAPH_ copy of each.
 */
public class AppKeys {
    /**
     * Mirrors the GRAPH_SPECIFIED preference; it stays false until load finds the preference set.
     */
    public Boolean graphSpecified = false;
    public List<SettingItem> primaryItems = new ArrayList<SettingItem>();
    public List<SettingItem> secondaryItems = new ArrayList<SettingItem>();
    public List<SettingItem> graphItems = new ArrayList<SettingItem>();
    public List<SettingItem> graphSecondaryItems = new ArrayList<SettingItem>();

    public AppKeys() {
        primary(0x01, R.id.checkINJ, displayPreset.INJ_PRESET);
        primary(0x02, R.id.checkIGN, displayPreset.IGN_PRESET);
        primary(0x04, R.id.checkIAC, displayPreset.IAC_PRESET);
        primary(0x08, R.id.checkRPM, displayPreset.RPM_PRESET);
        primary(0x10, R.id.checkVAF, displayPreset.VAF_PRESET);
        primary(0x20, R.id.checkECT, displayPreset.ECT_PRESET);
        primary(0x40, R.id.checkTPS, displayPreset.TPS_PRESET);
        primary(0x80, R.id.checkSPD, displayPreset.SPDDATA_PRESET);
        primary(0x100, R.id.checkOX, displayPreset.OX_PRESET);
        primary(0x400, R.id.checkMPG, displayPreset.MPG_PRESET);
        primary(0x800, R.id.checkMISC, displayPreset.MISC_PRESET);
        primary(0x1000, R.id.checkSFT, displayPreset.SFT_PRESET);
        // Bit 0x4000 has no checkbox view (0), and because it sits in primaryItems it also gets a
        // graph copy keyed "GRAPH_SHOW_GRAPH".
        primary(0x4000, 0, "SHOW_GRAPH");
        // Bits 0x200 and 0x2000 are kept out of the primary list and have no checkbox view;
        // getItem still finds them once the primary search fails.
        secondaryItems.add(new SettingItem(0x200, 0, EngineSpecConfig.OXDEUX_PRESET));
        secondaryItems.add(new SettingItem(0x2000, 0, EngineSpecConfig.SFT2_PRESET));
        // These copies must run after every primary and secondary item is added, or a later item
        // would have no graph twin.
        for (SettingItem item : primaryItems) graphItems.add(new SettingItem(item.id, 0, "GRAPH_" + item.key));
        for (SettingItem item : secondaryItems) graphSecondaryItems.add(new SettingItem(item.id, 0, "GRAPH_" + item.key));
    }

    private void primary(long id, int viewId, String key) {
        primaryItems.add(new SettingItem(id, viewId, key));
    }

    /**
     * Returns the first match, searching a before b, and null when neither list holds the id.
     */
    private static SettingItem find(List<SettingItem> a, List<SettingItem> b, long id) {
        for (SettingItem item : a) if (item.id == id) return item;
        for (SettingItem item : b) if (item.id == id) return item;
        return null;
    }

    public SettingItem getItem(long id) {
        return find(primaryItems, secondaryItems, id);
    }

    public SettingItem getGraphItem(long id) {
        return find(graphItems, graphSecondaryItems, id);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getString(R.string.app_name), 0);
    }

    public void load(Context context) {
        SharedPreferences prefs = prefs(context);
        graphSpecified = prefs.getBoolean("GRAPH_SPECIFIED", false);
        // A key missing from the preferences reads as true, so every item starts shown until
        // something is saved.
        for (List<SettingItem> list : lists()) for (SettingItem item : list) item.enabled = prefs.getBoolean(item.key, true);
    }

    public void save(Context context) {
        SharedPreferences.Editor editor = prefs(context).edit().putBoolean("GRAPH_SPECIFIED", graphSpecified);
        for (List<SettingItem> list : lists()) for (SettingItem item : list) editor.putBoolean(item.key, item.enabled);
        // commit writes synchronously before returning.
        editor.commit();
    }

    private List<List<SettingItem>> lists() {
        List<List<SettingItem>> all = new ArrayList<List<SettingItem>>();
        all.add(primaryItems);
        all.add(secondaryItems);
        all.add(graphItems);
        all.add(graphSecondaryItems);
        return all;
    }
}
