package solralio.toyobd1;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** A curve file of the curve list (root DomCurveParser format) under its identifier. */
public class CurveInfo {
    public static class Selection {
        public int index;
    }

    public String identifier;
    public List<SensorCurve> curves = new ArrayList<SensorCurve>();
    public Selection selection = new Selection();
    public boolean inverted;

    /** The curves of an XML file, or null when it holds none or can't be read as curves; the identifier defaults to the file's name. */
    public static CurveInfo loadFromXml(String filename, String identifier) {
        List<Curve> parsed;
        try {
            parsed = new DomCurveParser(filename).parse();
        } catch (RuntimeException e) {
            return null;
        }
        if (parsed.isEmpty()) return null;
        CurveInfo info = new CurveInfo();
        info.identifier = identifier != null ? identifier : new File(filename).getName().replaceFirst("\\.[^.]*$", "");
        for (Curve c : parsed) info.curves.add(new SensorCurve(c));
        return info;
    }

    /** The curve of the list chosen for an input: its key, else the input's own name. */
    public static CurveInfo find(String key, String channel, List<CurveInfo> list, Context context) {
        for (CurveInfo c : list) if (c.identifier.equals(key)) return c;
        for (CurveInfo c : list) if (c.identifier.equals(channel)) return c;
        return null;
    }
}
