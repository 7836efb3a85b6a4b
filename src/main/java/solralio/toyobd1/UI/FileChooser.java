/*
 * Adapts SimpleFileDialog to an OnFileSelectedListener, which receives the chosen file's full
 * path; show starts from defaultFilename and open from currentFile.
 */
package solralio.toyobd1.UI;

import android.content.Context;

import solralio.toyobd1.SimpleFileDialog;

/** The other version's name for the root SimpleFileDialog, with its field and method names. */
public class FileChooser extends SimpleFileDialog {
    public interface OnFileSelectedListener {
        void onFileSelected(String filename);
    }

    public String filterExtension = "", defaultFilename = "", filter = "", currentFile = "";

    public FileChooser(Context context, String mode, final OnFileSelectedListener listener) {
        super(context, mode, new SimpleFileDialogListener() {
            public void onChosenDir(String chosenDir) {
                listener.onFileSelected(chosenDir);
            }
        });
    }

    public void show() {
        // A file opens the dialog in its folder, and a missing path falls back to the storage
        // root.
        m_dir = defaultFilename;
        chooseFile_or_Dir();
    }

    public void open() {
        m_dir = currentFile;
        chooseFile_or_Dir();
    }
}
