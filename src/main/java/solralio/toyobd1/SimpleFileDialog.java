package solralio.toyobd1;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * File picker dialog: opens in m_dir (the storage root when that folder is missing), lists its
 * folders then its files, goes up with ".." and into a folder on a click, and hands the chosen
 * file's full path to the listener. "FileOpen" is the only mode.
 */
public class SimpleFileDialog {
    public interface SimpleFileDialogListener {
        void onChosenDir(String chosenDir);
    }

    public String Default_File_Name = "";
    public String m_dir = "";
    private final Context m_context;
    private final SimpleFileDialogListener m_listener;

    public SimpleFileDialog(Context context, String mode, SimpleFileDialogListener listener) {
        m_context = context;
        m_listener = listener;
    }

    public void chooseFile_or_Dir() {
        File dir = new File(m_dir == null ? "" : m_dir);
        if (dir.isFile()) dir = dir.getParentFile();
        if (dir == null || !dir.isDirectory()) dir = Environment.getExternalStorageDirectory();
        show(dir);
    }

    private void show(final File dir) {
        final List<File> entries = new ArrayList<File>();
        final List<String> names = new ArrayList<String>();
        if (dir.getParentFile() != null) {
            entries.add(dir.getParentFile());
            names.add("..");
        }
        File[] files = dir.listFiles();
        if (files == null) files = new File[0];
        Arrays.sort(files);
        for (File f : files) if (f.isDirectory()) { entries.add(f); names.add(f.getName() + "/"); }
        for (File f : files) if (f.isFile()) { entries.add(f); names.add(f.getName()); }
        new AlertDialog.Builder(m_context)
                .setTitle(dir.getAbsolutePath())
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        File chosen = entries.get(which);
                        if (chosen.isDirectory()) show(chosen);
                        else m_listener.onChosenDir(chosen.getAbsolutePath());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
