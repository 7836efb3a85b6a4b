package solralio.toyobd1;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
