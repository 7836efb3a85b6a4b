/*
 * Keeps one helper per application context that lists ECUs and log sources through BTComService
 * and keeps a curve list in the log store's "curves" table. Building the helper registers a
 * receiver for the "chooseCurve" broadcast, so a chosen curve file is parsed and recorded while
 * the helper lives; getCurves then parses each recorded file again. One of the open-style methods
 * must run before getInstance returns anything but null.
 */
package solralio.toyobd1;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The other version's access to the log database: the one BTComService logs into, plus its curve
 * list, which ChooseCurve's "chooseCurve" broadcast adds to.
 */
public class DatabaseHelper {
    /**
     * Null until open runs; after that the same object goes to every caller.
     */
    private static DatabaseHelper instance;
    private final Context context;

    private DatabaseHelper(Context _context) {
        // The application context is held, so the receiver and the database calls are not tied to
        // the screen that opened the helper.
        context = _context.getApplicationContext();
        context.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent intent) {
                String file = intent.getStringExtra("curve_file");
                // Example: a "curve_file" of /x/ect.xml is stored under the identifier "ect"; a
                // file that parses to no curves gives null, which addCurve ignores.
                if (file != null && !file.isEmpty()) addCurve(CurveInfo.loadFromXml(file, null), file);
            }
        }, new IntentFilter("chooseCurve"));
    }

    /** Opens the database; the name and version are the log database's own. */
    public static synchronized void open(Context c, String name, SQLiteDatabase.CursorFactory f, int version) {
        // A second open with the same application context keeps the existing helper and its
        // receiver; the name, factory and version are not consulted.
        if (instance == null || instance.context != c.getApplicationContext()) instance = new DatabaseHelper(c);
    }

    public static void init(Context c, String name, SQLiteDatabase.CursorFactory f, int version) {
        open(c, name, f, version);
    }

    public static void initInstance(Context c, String name, SQLiteDatabase.CursorFactory f, int version) {
        open(c, name, f, version);
    }

    public static void initialize(Context c, String name, SQLiteDatabase.CursorFactory f, int version) {
        open(c, name, f, version);
    }

    public static DatabaseHelper getInstance() {
        return instance;
    }

    public List<Ecu> getEcus() {
        return new BTComService(context, null).getAllEcus();
    }

    /** The sources of a table; this program logs into TOYOBD1LOG only. */
    public List<DataSource> getEntries(String table) {
        List<DataSource> list = new ArrayList<DataSource>();
        // Any table other than BTComService.TABLE yields an empty list.
        if (BTComService.TABLE.equals(table))
            for (CLogSource s : new BTComService(context, null).getAllSources()) list.add(new DataSource(s, table));
        return list;
    }

    public List<DataSource> getSourcesByTable(String table) {
        return getEntries(table);
    }

    void addCurve(CurveInfo curve, String file) {
        if (curve == null) return;
        SQLiteDatabase db = BTComService.LogStore.db(context);
        // Deleting first keeps one row per identifier, so choosing a curve again replaces its
        // file.
        db.delete("curves", "identifier = ?", new String[]{curve.identifier});
        ContentValues values = new ContentValues();
        values.put("identifier", curve.identifier);
        values.put("file", file);
        db.insert("curves", null, values);
    }

    /** The curve list, each read from its file. */
    public List<CurveInfo> getCurves() {
        List<CurveInfo> list = new ArrayList<CurveInfo>();
        Cursor c = BTComService.LogStore.db(context).query("curves", new String[]{"identifier", "file"}, null, null, null, null, "identifier");
        while (c.moveToNext()) {
            CurveInfo curve = CurveInfo.loadFromXml(c.getString(1), c.getString(0));
            // Rows whose file no longer parses are skipped, so the list can be shorter than the
            // table.
            if (curve != null) list.add(curve);
        }
        c.close();
        return list;
    }

    /** Curves shipped with the app: none. */
    public List<CurveInfo> getDefaultCurves() {
        return new ArrayList<CurveInfo>();
    }
}
