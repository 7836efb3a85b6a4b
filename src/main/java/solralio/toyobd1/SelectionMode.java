/*
 * Two integer constants that name a create mode and an open mode.
 */
package solralio.toyobd1;

public class SelectionMode  {
	public static final int MODE_CREATE = 0;
	public static final int MODE_OPEN = 1;
}
