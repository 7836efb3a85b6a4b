package obd;

/** A request to the fan controller: 473 asks for the full configuration, 1024 a sensor reading. */
public class RequestFrame {
    public int requestCode;
}
