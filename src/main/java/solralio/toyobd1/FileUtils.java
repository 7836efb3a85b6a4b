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

    /** Makes the logs, knock sensor and curve folders. */
    public static void prepareStorage(Context context) {
        new File(StorageWizard.getAplicationLogsFolder()).mkdirs();
        new File(StorageWizard.getAplicationKSFolder()).mkdirs();
        new File(StorageWizard.getAplicationXMLFolder()).mkdirs();
    }

    /** Where imports start: the logs folder, as in the root import screen. */
    public static String getDefaultPath() {
        return StorageWizard.getAplicationLogsFolder();
    }

    /** Where curve imports start: the curve folder. */
    public static String getDefaultImportFile() {
        return StorageWizard.getAplicationXMLFolder();
    }

    /** A file of the work folder, or null when it does not exist. */
    public static File getFile(String name) {
        File file = new File(StorageWizard.getAplicationWorkFolder(), name);
        return file.exists() ? file : null;
    }
}
