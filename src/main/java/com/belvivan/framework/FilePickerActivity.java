package com.belvivan.framework;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The file chooser FilePicker starts for a result. It browses folders from the external storage
 * root, or from the app cache with FilePicker.FILE_CACHE, and returns the picked file's path under
 * FilePicker.FILE_RESULT. FilePicker.LAYOUT_ID must hold a ListView with the id android:list, and
 * FilePicker.ROW_LAYOUT_ID a TextView with the id android:text1. A restore starts in the backup
 * folder; otherwise the folder of the last pick is reopened.
 */
public class FilePickerActivity extends ListActivity {

    private static final String LAST_DIRECTORY = "LastDirectory";

    private File rootDir;
    private boolean showHidden;
    private int rowLayoutId;
    /**
     * The entries shown, in list order. A first entry labelled ".." is the parent folder.
     */
    private final ArrayList<File> files = new ArrayList<File>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent.hasExtra(FilePicker.LAYOUT_ID)) {
            setContentView(intent.getIntExtra(FilePicker.LAYOUT_ID, 0));
        }
        rowLayoutId = intent.getIntExtra(FilePicker.ROW_LAYOUT_ID, android.R.layout.simple_list_item_1);
        showHidden = intent.getBooleanExtra(FilePicker.SHOW_HIDDEN, false);
        rootDir = intent.getBooleanExtra(FilePicker.FILE_CACHE, false) ? getCacheDir()
                : Environment.getExternalStorageDirectory();

        File start = rootDir;
        String last = getSharedPreferences(FilePicker.FILE_PREFS, MODE_PRIVATE).getString(LAST_DIRECTORY, null);
        if (intent.getBooleanExtra(FilePicker.RESTORE, false)) {
            File backups = new File(rootDir, "BelviVan/BackedupData");
            if (backups.isDirectory()) {
                start = backups;
            }
        } else if (last != null && new File(last).isDirectory() && last.startsWith(rootDir.getAbsolutePath())) {
            start = new File(last);
        }
        showDirectory(start);
    }

    /**
     * Folders come first, then files, each sorted by name ignoring case. Hidden entries are listed
     * only with FilePicker.SHOW_HIDDEN.
     */
    private void showDirectory(File dir) {
        files.clear();
        ArrayList<String> names = new ArrayList<String>();
        if (!dir.equals(rootDir) && dir.getParentFile() != null) {
            files.add(dir.getParentFile());
            names.add("..");
        }
        File[] children = dir.listFiles();
        if (children != null) {
            Arrays.sort(children, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    if (a.isDirectory() != b.isDirectory()) {
                        return a.isDirectory() ? -1 : 1;
                    }
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            for (File child : children) {
                if (showHidden || !child.isHidden()) {
                    files.add(child);
                    names.add(child.isDirectory() ? child.getName() + "/" : child.getName());
                }
            }
        }
        setTitle(dir.getAbsolutePath());
        setListAdapter(new ArrayAdapter<String>(this, rowLayoutId, android.R.id.text1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        File file = files.get(position);
        if (file.isDirectory()) {
            showDirectory(file);
        } else {
            getSharedPreferences(FilePicker.FILE_PREFS, MODE_PRIVATE).edit()
                    .putString(LAST_DIRECTORY, file.getParent()).commit();
            Intent result = new Intent();
            result.putExtra(FilePicker.FILE_RESULT, file.getAbsolutePath());
            setResult(RESULT_OK, result);
            finish();
        }
    }
}
