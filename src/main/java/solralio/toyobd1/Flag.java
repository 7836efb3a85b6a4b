package solralio.toyobd1;

import android.graphics.Bitmap;

public class Flag {
	// Identifier of the flag
	public int FlagID;
	// The id of the image resource in the project resources
	public int imageResID;
	// The bitmap object for this flag
	public Bitmap image;

	/**
	 * image is not set here and stays null until assigned elsewhere.
	 */
	public Flag(int _FlagID, int _imageResID) {
		FlagID = _FlagID;
		imageResID = _imageResID;
	}

}
