/*
 * Covers moving an old data folder from shared storage into the app's external files dir. At
 * launch the app shows the migration dialog; pickFolder answers OK, checks that the folder picker
 * opens with request code 42, and returns a tree URI that FolderDocumentsProvider.install maps to
 * the given folder. The app then copies the whole tree, subfolders included. The source is deleted
 * only when it is the legacy folder, while a picked folder of another name is kept.
 */
package com.cyvaren.nfc.configurator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;

import com.cyvaren.nfc.configurator.stubs.FolderDocumentsProvider;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class MigrationTest extends AppTest {

    private File write(File folder, String path, String text) throws Exception {
        File file = new File(folder, path);
        // Parent folders are made first, so nested paths such as Data/2025/prm_z.txt can be
        // written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private String read(String path) throws Exception {
        // Paths are relative to the external files dir, where migrated files land.
        return new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), path).toPath()), StandardCharsets.UTF_8);
    }

    /** Answers dialog 16 with OK and the folder picker with the tree of the given folder. */
    private void pickFolder(File folder) {
        assertTrue(dialogText().contains(string(R.string.driver_migrate)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        assertEquals(42, picker.requestCode);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(FolderDocumentsProvider.install(folder)));
        idle();
    }

    @Test
    public void legacyDataFolderIsCopiedUnderTheExternalFilesDirAndRemoved() throws Exception {
        // Files at the root, one level and two levels deep, so the copy must recurse.
        File legacy = new File(Environment.getExternalStorageDirectory(), "Lovato");
        write(legacy, "Data/prm_x.txt", "DEV1;10;0");
        write(legacy, "Driver/mod.txt", "legacy models");
        write(legacy, "notes.txt", "root file");
        write(legacy, "Data/2025/prm_z.txt", "DEV1;10;1");
        launch();
        pickFolder(legacy);
        assertEquals("DEV1;10;0", read("Data/prm_x.txt"));
        assertEquals("legacy models", read("Driver/mod.txt"));
        assertEquals("root file", read("notes.txt"));
        assertEquals("DEV1;10;1", read("Data/2025/prm_z.txt"));
        // The legacy source itself is gone after the copy.
        assertFalse(legacy.exists());
    }

    @Test
    public void aPickedFolderOfAnotherNameIsCopiedButKept() throws Exception {
        // An empty legacy folder is made so launch still shows the migration dialog, which
        // pickFolder asserts.
        new File(Environment.getExternalStorageDirectory(), "Lovato").mkdirs();
        File other = new File(Environment.getExternalStorageDirectory(), "Backup");
        File kept = write(other, "Data/prm_y.txt", "DEV1;10;0");
        launch();
        pickFolder(other);
        assertEquals("DEV1;10;0", read("Data/prm_y.txt"));
        // A folder of another name keeps its files after the copy.
        assertTrue(kept.isFile());
    }
}
