/*
 * Covers the driver download from a local DriverServer, whose URL each test stores as the
 * downloadDriverUrl preference before the app launches. Tests usually launch with the sample
 * driver in place, remove it, then start the download from drawer item 2 and check the dialogs,
 * the installed tables and images, and the empty Tmp folder. Other tests stop or cut the server
 * short to reach the error dialog, unzip a hand-built archive, start with no driver so the app
 * downloads on its own, and walk the location permission request and rationale. The server is
 * stopped after every test.
 */
package com.cyvaren.nfc.configurator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvaren.nfc.configurator.sam.Decompress;
import com.cyvaren.nfc.configurator.sam.Utils;
import com.cyvaren.nfc.configurator.stubs.DriverServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DownloadTest extends AppTest {

    /**
     * An array, as denyPermissions, grantPermissions and requestedPermissions all take or hold
     * one.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};
    private DriverServer server;

    @Before
    public void startServer() throws Exception {
        // JUnit runs AppTest's @Before first, so app exists and the sample driver is already
        // copied when the server starts.
        server = DriverServer.start(SAMPLE_DRIVER);
        Utils.setPreference(app, "downloadDriverUrl", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Removes the sample driver that AppTest put in place, so that only a download brings it. */
    private void removeDriver() {
        // Deletes only the files directly in each folder, leaving the folders themselves in place.
        for (String folder : new String[]{"Driver", "Images"})
            for (File file : new File(app.getExternalFilesDir(null), folder).listFiles())
                file.delete();
    }

    /** Runs the main looper one task at a time for a second and keeps each text the dialog in front shows. */
    private List<String> dialogTextsWhileRunning() {
        // idle() would run the whole download at once and leave only the final dialog; running
        // single tasks lets each step's text be read before the next replaces it.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + 1000;
        List<String> texts = new ArrayList<>();
        // getNextScheduledTaskTime is zero when the queue is empty, so the loop ends when nothing
        // is queued or the next task falls past one second from the start.
        while (looper.getNextScheduledTaskTime().toMillis() != 0 && looper.getNextScheduledTaskTime().toMillis() <= end) {
            looper.runOneTask();
            String text = dialogText();
            // Empty texts are skipped and a text equal to the one before is kept once, so a step
            // that stays on screen across several tasks counts a single time.
            if (!text.isEmpty() && (texts.isEmpty() || !texts.get(texts.size() - 1).equals(text)))
                texts.add(text);
        }
        return texts;
    }

    private File driverFile(String path) {
        return new File(app.getExternalFilesDir(null), path);
    }

    @Test
    public void downloadFromTheDrawerShowsEachStepAndInstallsTheTablesAndTheImages() throws Exception {
        launch();
        removeDriver();
        // Clicks through the shadow rather than drawerItem, since drawerItem would idle and finish
        // the download before the texts are collected.
        shadowOf((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(2);
        // The expected order is the progress text, the eight steps, then success: ten texts in
        // all.
        List<String> expected = new ArrayList<>();
        expected.add(string(R.string.da_progress));
        for (int step : new int[]{R.string.da_step1, R.string.da_step2, R.string.da_step3, R.string.da_step4,
                R.string.da_step5, R.string.da_step6, R.string.da_step7, R.string.da_step8})
            expected.add(string(step));
        expected.add(string(R.string.da_success));
        List<String> texts = dialogTextsWhileRunning();
        // Checks the count first, with the whole list as message, then that each text contains the
        // expected one at the same index.
        assertEquals(texts.toString(), expected.size(), texts.size());
        for (int i = 0; i < expected.size(); i++)
            assertTrue(texts.get(i), texts.get(i).contains(expected.get(i)));
        // Each installed table must match the served sample byte for byte.
        for (String table : new String[]{"mod.txt", "par.txt", "paren.txt", "mnu.txt", "smnu.txt", "mnuckb.txt"})
            assertArrayEquals(table, Files.readAllBytes(new File(SAMPLE_DRIVER, table).toPath()),
                    Files.readAllBytes(driverFile("Driver/" + table).toPath()));
        String[] images = driverFile("Images").list();
        Arrays.sort(images);
        assertArrayEquals(new String[]{"0x420507.gif", "ex000201.gif"}, images);
        // The sample serves Ex000201.gif, yet the test requires it installed as ex000201.gif with
        // the same bytes.
        assertArrayEquals(Files.readAllBytes(new File(SAMPLE_DRIVER, "Ex000201.gif").toPath()),
                Files.readAllBytes(driverFile("Images/ex000201.gif").toPath()));
        // The Tmp folder must exist after the install and hold nothing.
        assertEquals(0, driverFile("Tmp").list().length);
    }

    /** Downloads from the drawer with no driver in place and expects the error dialog and still no driver. */
    private void assertDownloadEndsInTheErrorDialogWithNothingInstalled() {
        // drawerItem idles for one second, so the error dialog must be showing by then.
        launch();
        removeDriver();
        drawerItem(2);
        assertTrue(dialogText().contains(string(R.string.da_error)));
        assertFalse(driverFile("Driver/mod.txt").exists());
    }

    @Test
    public void downloadWithTheServerDownEndsInTheErrorDialog() {
        // Stopped before launch, so the download finds no server from its first request.
        server.stop();
        assertDownloadEndsInTheErrorDialogWithNothingInstalled();
    }

    @Test
    public void downloadThatBreaksOffEndsInTheErrorDialogWithNothingInstalled() {
        // The download starts against a server set by cutShort and must still end in the error
        // dialog.
        server.cutShort();
        assertDownloadEndsInTheErrorDialogWithNothingInstalled();
    }

    @Test
    public void unzipCreatesTheFolderOfAnEntryThatComesWithoutOne() throws Exception {
        File zip = new File(app.getCacheDir(), "driver.zip");
        File folder = new File(app.getCacheDir(), "unzip");
        // One entry sits in a folder that has no directory entry of its own, the other at the
        // root.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("docs/readme.txt"));
            out.write('r');
            out.putNextEntry(new ZipEntry("drv_mod.txt"));
            out.write('m');
        }
        // The target folder is passed with a trailing slash.
        new Decompress(zip.getPath(), folder.getPath() + "/").unzip();
        // Both entries must come out with their one byte, the nested one under a docs folder
        // created for it.
        assertArrayEquals(new byte[]{'r'}, Files.readAllBytes(new File(folder, "docs/readme.txt").toPath()));
        assertArrayEquals(new byte[]{'m'}, Files.readAllBytes(new File(folder, "drv_mod.txt").toPath()));
    }

    @Test
    public void startWithoutADriverDownloadsItByItself() {
        // Removed before launch, so the activity finds no driver as it starts; launch's idle lets
        // that download finish.
        removeDriver();
        launch();
        assertTrue(dialogText().contains(string(R.string.da_success)));
        assertTrue(driverFile("Driver/mod.txt").isFile());
        assertTrue(driverFile("Images/0x420507.gif").isFile());
    }

    @Test
    public void downloadWithoutLocationAsksForItAndRunsOnceGranted() {
        // Undoes the grant from AppTest's setup.
        shadowOf(app).denyPermissions(LOCATION);
        launch();
        removeDriver();
        drawerItem(2);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(LOCATION, request.requestedPermissions);
        // No dialog may show while the permission is still pending.
        assertEquals("", dialogText());
        // The grant comes before the callback, so the app's permission state matches the result
        // passed in, which the test delivers itself.
        shadowOf(app).grantPermissions(LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertTrue(dialogText().contains(string(R.string.da_success)));
        assertTrue(driverFile("Driver/mod.txt").isFile());
    }

    @Test
    public void downloadWithoutLocationShowsTheRationaleWhenDueAndItsOkAsks() {
        shadowOf(app).denyPermissions(LOCATION);
        // With the rationale due, the activity shows a snackbar instead of requesting at once.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION[0], true);
        launch();
        drawerItem(2);
        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(string(R.string.permission_access_coarse_location_rationale), snackbar.getText().toString());
        // Nothing may be requested before the snackbar's action is tapped.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertArrayEquals(LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
