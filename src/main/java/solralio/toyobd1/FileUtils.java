package solralio.toyobd1;

import android.content.Context;

import java.io.File;

/**
 * The other version's file helpers, over the root's StorageWizard folders.
 */
public class FileUtils {
    /** Makes the app's work folder. */
    public static void initialize(Context context) {
        new File(StorageWizard.getAplicationWorkFolder()).mkdirs();
    }

    /** A file of the work folder, or null when it does not exist. */
    public static File getFile(String name) {
        File file = new File(StorageWizard.getAplicationWorkFolder(), name);
        return file.exists() ? file : null;
    }
}
