// Stand-in for AndroidPicker's FilePicker (not served by any registry): browses the folders under the root
// path in platform AlertDialogs (folders first, ".." goes up) and reports the picked file's path. Only the
// file mode (FILE = 1) that the app uses is here.
package cn.qqtheme.framework.picker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Each show opens one dialog for a folder, folders first and then by name ignoring case. Below the
 * root, ".." comes first and shifts item indices by one. Tapping a folder opens a new dialog for
 * it, and tapping a file reports its path. setShowHideDir(false) hides dot folders only, never
 * files.
 */
public class FilePicker {

    public interface OnFilePickListener {
        void onFilePicked(String path);
    }

    private final Activity activity;
    private boolean showHideDir = true;
    private String rootPath;
    private OnFilePickListener listener;

    public FilePicker(Activity activity, int mode) {
        this.activity = activity;
    }

    /** Whether folders whose names start with a dot are listed. */
    public void setShowHideDir(boolean showHideDir) {
        this.showHideDir = showHideDir;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    public void setOnFilePickListener(OnFilePickListener listener) {
        this.listener = listener;
    }

    public void show() {
        show(new File(rootPath));
    }

    private void show(final File dir) {
        final List<File> entries = new ArrayList<File>();
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (showHideDir || !(file.isDirectory() && file.isHidden())) {
                entries.add(file);
            }
        }
        Collections.sort(entries, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        final boolean atRoot = dir.equals(new File(rootPath));
        List<String> names = new ArrayList<String>();
        if (!atRoot) {
            names.add("..");
        }
        for (File file : entries) {
            names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
        }
        new AlertDialog.Builder(activity)
                .setTitle(dir.getPath())
                .setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File picked = atRoot ? entries.get(which)
                                : which == 0 ? dir.getParentFile() : entries.get(which - 1);
                        if (picked.isDirectory()) {
                            show(picked);
                        } else if (listener != null) {
                            listener.onFilePicked(picked.getPath());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
