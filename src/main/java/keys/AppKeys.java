package keys;

/** "SHOW_" + detailsKey is the preference TOYOBD1Activity reads for the second trim display. */
public class AppKeys {
    public static String detailsKey = "SFT2";
}
