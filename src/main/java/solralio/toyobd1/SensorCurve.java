package solralio.toyobd1;

import obd.RequestFrame;

/** A sensor curve of the fan controller's inputs: the root Curve, both ways. */
public class SensorCurve {
    final Curve curve;

    SensorCurve(Curve _curve) {
        curve = _curve;
    }

    public boolean usesFahrenheit() {
        return curve.getunit().contains("F");
    }

    public float toDisplay(RequestFrame request, float raw, boolean inverted) {
        return (float) curve.getConversion(inverted ? 255 - (int) raw : (int) raw);
    }

    /** The raw value (0..255) whose reading is nearest to the given one. */
    public int toRaw(int display) {
        int best = 0;
        for (int raw = 1; raw < 256; raw++)
            if (Math.abs(curve.getConversion(raw) - display) < Math.abs(curve.getConversion(best) - display)) best = raw;
        return best;
    }
}
