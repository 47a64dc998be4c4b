/*
 * Builds its list view in code, with no layout file, and refills one adapter each time a folder is
 * shown. showFolder fills two lists in the same order, the File objects and the adapter's labels,
 * so a tapped position maps straight to its File. The extras are read once in onCreate, and
 * START_PATH has to be given. A tap on a file returns its path through setResult and finish;
 * leaving with Back sets no result here.
 */
package com.cyvaren.nfc.configurator.filedialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Lists the files of START_PATH whose extension is in FORMAT_FILTER and returns the tapped one as
 * RESULT_PATH. Folders are listed only when CAN_NAVIGATE_PATH or CAN_SELECT_DIR is set; a tapped
 * folder is entered when navigation is allowed, otherwise it is the result.
 */
public class FileDialog extends Activity {

    public static final String START_PATH = "START_PATH";
    public static final String FORMAT_FILTER = "FORMAT_FILTER";
    public static final String RESULT_PATH = "RESULT_PATH";
    public static final String CAN_SELECT_DIR = "CAN_SELECT_DIR";
    public static final String CAN_NAVIGATE_PATH = "CAN_NAVIGATE_PATH";

    /**
     * Null when the extra is missing, and hasFormat then accepts every file.
     */
    private String[] formatFilter;
    /**
     * Defaults to true when the extra is absent.
     */
    private boolean canNavigatePath;
    /**
     * Defaults to false when the extra is absent.
     */
    private boolean canSelectDir;
    private ArrayAdapter<String> adapter;
    /**
     * Row i of the adapter shows files.get(i); both lists are rebuilt together in showFolder.
     */
    private final List<File> files = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The app theme has no action bar; this one shows the folder as title.
        setTheme(android.R.style.Theme_Material_Light);
        super.onCreate(savedInstanceState);

        formatFilter = getIntent().getStringArrayExtra(FORMAT_FILTER);
        canNavigatePath = getIntent().getBooleanExtra(CAN_NAVIGATE_PATH, true);
        canSelectDir = getIntent().getBooleanExtra(CAN_SELECT_DIR, false);

        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = files.get(position);
                // A folder is entered only when navigation is on. With navigation off and
                // CAN_SELECT_DIR set, the tapped folder itself becomes the result.
                if (file.isDirectory() && canNavigatePath) {
                    showFolder(file);
                } else {
                    Intent result = new Intent();
                    // The absolute path is returned, so the caller does not depend on the start
                    // folder.
                    result.putExtra(RESULT_PATH, file.getAbsolutePath());
                    setResult(RESULT_OK, result);
                    finish();
                }
            }
        });
        setContentView(listView);

        // START_PATH is required, because new File(null) throws NullPointerException.
        showFolder(new File(getIntent().getStringExtra(START_PATH)));
    }

    private void showFolder(File folder) {
        List<File> folders = new ArrayList<>();
        List<File> matching = new ArrayList<>();
        // listFiles gives null for a folder that cannot be read or is not a directory; the list
        // then holds at most the parent row.
        File[] content = folder.listFiles();
        if (content != null) {
            // File's natural order sorts by path name, so folders and files each come out sorted
            // by name.
            Arrays.sort(content);
            for (File file : content) {
                if (file.isDirectory()) {
                    // Folders are kept only when they can be entered or chosen.
                    if (canNavigatePath || canSelectDir) {
                        folders.add(file);
                    }
                } else if (hasFormat(file.getName())) {
                    matching.add(file);
                }
            }
        }

        // Both lists are cleared together so that their positions stay aligned.
        files.clear();
        adapter.clear();
        // The parent row comes first. It appears only with navigation on and outside the root,
        // whose getParentFile is null.
        if (canNavigatePath && folder.getParentFile() != null) {
            files.add(folder.getParentFile());
            adapter.add("../");
        }
        for (File file : folders) {
            files.add(file);
            adapter.add(file.getName() + "/");
        }
        for (File file : matching) {
            files.add(file);
            adapter.add(file.getName());
        }

        setTitle(folder.getAbsolutePath());
    }

    private boolean hasFormat(String name) {
        if (formatFilter == null) {
            return true;
        }

        String lowerName = name.toLowerCase(Locale.ROOT);
        for (String format : formatFilter) {
            // Filter entries are extensions without the dot, matched ignoring case; for example,
            // "TXT" accepts "log.txt" but not "logtxt".
            if (lowerName.endsWith("." + format.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }

        return false;
    }
}
