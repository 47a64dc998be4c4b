/*
 * Covers the parameter files: saving the read device's values to a text file in the data folder,
 * importing such a file through FileDialog, sharing one through a send chooser, and FileDialog's
 * own listing. A file holds one semicolon-separated line per parameter, ending in CRLF, whose
 * first two fields are model and revision; the first line also carries the app name and version.
 * Import tests launch, usually tap the sample device so its buffer holds values, write a file,
 * pick it with chooseFile, then check the dialog text, buffer values and the page shown. Same
 * model and revision loads directly, another revision asks first, and another model is refused
 * with a toast.
 */
package com.cyvaren.nfc.configurator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.cyvaren.nfc.configurator.filedialog.FileDialog;
import com.cyvaren.nfc.configurator.sam.Utils;
import com.cyvaren.nfc.configurator.stubs.SampleDevice;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class FilesTest extends AppTest {

    /**
     * Drawer positions of the share and import items.
     */
    private static final int DRAWER_SHARE = 3;
    private static final int DRAWER_IMPORT = 4;

    private void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    private File dataFile(String name, String... lines) throws Exception {
        File file = new File(lovato().getDataFolder(), name);
        // Lines are joined with CRLF and the last one is ended too, e.g. two lines give
        // "a\r\nb\r\n", in UTF-8.
        Files.write(file.toPath(), (String.join("\r\n", lines) + "\r\n").getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The file dialog that the drawer item opens, answered with the file. */
    private void chooseFile(int drawerPosition, File file) {
        drawerItem(drawerPosition);
        // Takes the FileDialog request, clears the queue so later checks see only what the result
        // starts, then answers RESULT_OK with the path as RESULT_PATH.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra(FileDialog.RESULT_PATH, file.getAbsolutePath()));
        idle();
    }

    @Test
    public void saveWritesOneLinePerParameterWithTheHeaderOnTheFirst() throws Exception {
        launch();
        // Reading the sample device fills the buffer that save writes out.
        tap(new SampleDevice().device());
        link("ACTION_OPEN_PARAMETERS_PAGE");
        link("PARAMETERS_FILE_SAVE");
        // (?s) lets the trailing .* span lines; the proposed name is prm_, model, revision, eight
        // digits, underscore, six digits and .txt.
        assertTrue(dialogText(), dialogText().matches("(?s)" + string(R.string.create) + "\n" + string(R.string.file_getfilename)
                + "\nprm_DEV1_10_\\d{8}_\\d{6}\\.txt\n.*"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        File[] files = new File(lovato().getDataFolder()).listFiles();
        // Exactly one file, so the data folder holds nothing else before the save.
        assertEquals(1, files.length);
        assertTrue(dialogText().startsWith(string(R.string.file_saved, files[0].getName())));
        List<String> lines = Files.readAllLines(files[0].toPath());
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // 21 lines, one per parameter of the sample device.
        assertEquals(21, lines.size());
        assertEquals("DEV1;10;101;P01.01.01;60;;" + string(R.string.app_name) + " " + version + ";FS 1;", lines.get(0));
        assertEquals("DEV1;10;102;P01.01.02;2305;;", lines.get(1));
        // A text parameter leaves the value field empty and puts its text in the next field.
        assertEquals("DEV1;10;111;P01.02.05;;PUMP 1;", lines.get(10));
        assertEquals("DEV1;10;121;P02.10;1234;;", lines.get(20));
    }

    @Test
    public void importOfTheSameModelLoadsItsValuesIntoTheDevice() throws Exception {
        launch();
        tap(new SampleDevice().device());
        File file = dataFile("prm_DEV1_10_20260101_120000.txt", "DEV1;10;102;P01.01.02;2400;;NFC Configurator 1.0;FS 1;",
                "DEV1;10;111;P01.02.05;;PUMP 9;");

        drawerItem(DRAWER_IMPORT);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FileDialog.class.getName(), request.intent.getComponent().getClassName());
        // Import uses request code 0, starts in the data folder and filters to txt files.
        assertEquals(0, request.requestCode);
        assertEquals(lovato().getDataFolder(), request.intent.getStringExtra(FileDialog.START_PATH));
        assertArrayEquals(new String[]{"txt"}, request.intent.getStringArrayExtra(FileDialog.FORMAT_FILTER));

        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra(FileDialog.RESULT_PATH, file.getAbsolutePath()));
        idle();
        assertTrue(dialogText(), dialogText().contains(string(R.string.progress_loading, string(R.string.dpc_OK))));
        // P01.01.02 takes the file's 2400, P01.02.05 the file's text read as 8 windows-1252 bytes,
        // and P01.01.01, absent from the file, keeps the device's 60.
        assertEquals(2400, value("P01.01.02"));
        assertEquals("PUMP 9", Utils.getStrData(lovato().getNfcDevice().getParametersBuf(), SampleDevice.position("P01.02.05"), 8,
                "STR", "STR", Charset.forName("windows-1252")));
        assertEquals(60, value("P01.01.01"));
        assertEquals("fake://parameters_page", lastPage());
    }

    @Test
    public void importWithNoDeviceReadEditsOfflineWithTheModelOfTheFile() throws Exception {
        launch();
        File file = dataFile("prm_DEV1_10_20260101_120000.txt", "DEV1;10;102;P01.01.02;2400;;NFC Configurator 1.0;FS 1;");
        // No tap first, so the import works with no device read.
        chooseFile(DRAWER_IMPORT, file);

        assertTrue(dialogText(), dialogText().contains(string(R.string.progress_loading, string(R.string.dpc_OK))));
        assertEquals("fake://parameters_page", lastPage());
        link("MENU_CLICK/01/Settings");
        link("SUBMENU_CLICK/01.01/Measures");
        // After opening menu 01 and submenu 01.01, the page script shows the file's 2400 for
        // P01.01.02 as 240.0 V.
        assertTrue(lastScript(), lastScript().contains("P01.01.02,Nominal voltage,240.0 V,"));
    }

    @Test
    public void importWithNoDeviceReadLoadsAModelWhoseFontPositionLiesPastItsCodes() throws Exception {
        // Only this row of the model table changes; the import must still reach the parameters
        // page.
        editDriver("mod.txt", "\t7\t5\t0\t", "\t7\t5\t35\t");
        launch();
        chooseFile(DRAWER_IMPORT, dataFile("prm_DEV1_10_20260101_120000.txt", "DEV1;10;102;P01.01.02;2400;;NFC Configurator 1.0;FS 1;"));
        assertEquals("fake://parameters_page", lastPage());
    }

    @Test
    public void importOfANewerRevisionAsksFirstThenListsTheParametersTheDeviceLacks() throws Exception {
        launch();
        tap(new SampleDevice().device());
        File file = dataFile("prm_DEV1_11_20260101_120000.txt", "DEV1;11;102;P01.01.02;2400;;NFC Configurator 1.0;FS 1;",
                "DEV1;11;122;P02.11;90;;");
        chooseFile(DRAWER_IMPORT, file);
        // The file's revision 11 differs from the device's 10, so the app asks first and the
        // buffer still holds 2305.
        assertTrue(dialogText(), dialogText().contains(string(R.string.import_modeldifferent, "10", "11")));
        assertEquals(2305, value("P01.01.02"));

        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // After OK the file's values load and P02.11, which the file has and the device lacks, is
        // listed.
        assertTrue(dialogText(), dialogText().contains(string(R.string.import_file_newer) + "\nP02.11\n"));
        assertEquals(2400, value("P01.01.02"));
        // P01.01.01 is not in the file, so it keeps the device's 60.
        assertEquals(60, value("P01.01.01"));
    }

    @Test
    public void importOfAnOlderRevisionGivesTheMissingParametersTheirDefaults() throws Exception {
        launch();
        // firmware version 20 makes the device the driver's model 11
        tap(new SampleDevice().slaveId(new byte[]{0x42, 20, 5, 7}).device());
        File file = dataFile("prm_DEV1_10_20260101_120000.txt", "DEV1;10;102;P01.01.02;2400;;NFC Configurator 1.0;FS 1;");
        chooseFile(DRAWER_IMPORT, file);
        // Here the device is revision 11 and the file 10, so the arguments swap.
        assertTrue(dialogText(), dialogText().contains(string(R.string.import_modeldifferent, "11", "10")));

        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The list of parameters the file lacks starts at P01.01.01 and P01.01.03 and ends at
        // P02.10 and P02.11.
        assertTrue(dialogText(), dialogText().contains(string(R.string.import_file_older) + "\nP01.01.01, P01.01.03, "));
        assertTrue(dialogText(), dialogText().contains(", P02.10, P02.11\n"));
        assertEquals(2400, value("P01.01.02"));
        // P01.01.01 is missing from the file, so it takes its default 10 rather than the device's
        // 60.
        assertEquals(10, value("P01.01.01"));
    }

    @Test
    public void importOfAnotherModelShowsTheToastAndChangesNothing() throws Exception {
        launch();
        tap(new SampleDevice().device());
        // Model DEV9 matches nothing on the device, so only a toast shows.
        File file = dataFile("prm_DEV9_12_20260101_120000.txt", "DEV9;12;102;P01.01.02;2400;;NFC Configurator 1.0;FS 1;");
        chooseFile(DRAWER_IMPORT, file);
        assertEquals(string(R.string.import_alldifferent), ShadowToast.getTextOfLatestToast());
        // The buffer keeps the device's 2305.
        assertEquals(2305, value("P01.01.02"));
    }

    @Test
    public void shareStartsASendChooserWithTheFileProviderUriAndACancelStartsNothing() throws Exception {
        launch();
        File file = dataFile("prm_DEV1_10_20260101_120000.txt", "DEV1;10;102;P01.01.02;2400;;NFC Configurator 1.0;FS 1;");

        // The page's SHARE link opens FileDialog with request code 1; a cancel answer must start
        // nothing.
        link("SHARE");
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FileDialog.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(1, request.requestCode);
        // Cleared so the assertNull below sees only what the cancel starts.
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The drawer's share item, answered with a file, starts a chooser around a send intent.
        chooseFile(DRAWER_SHARE, file);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The subject is built from the prefix, the file's model and the first digit group of its
        // name.
        assertEquals("[ " + string(R.string.prefix_prm) + " ] - DEV1 - 20260101", send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The stream is a content URI from the app's file provider, whose path ends in the data
        // folder and the file name.
        assertEquals("com.cyvaren.nfc.configurator.provider", uri.getAuthority());
        assertTrue(uri.toString(), uri.getPath().endsWith("/Data/" + file.getName()));
    }

    @Test
    public void fileDialogListsTheTextFilesOfTheFolderAndReturnsTheTappedOne() throws Exception {
        launch();
        File file = dataFile("prm_DEV1_10_20260101_120000.txt", "DEV1;10;102;P01.01.02;2400;;");
        dataFile("notes.csv", "a;b");
        // A txt file, a csv file and a subfolder; only the txt file may be listed.
        new File(lovato().getDataFolder(), "old").mkdir();
        drawerItem(DRAWER_IMPORT);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;

        // Builds FileDialog from the very intent the activity started.
        FileDialog dialog = Robolectric.buildActivity(FileDialog.class, request).setup().get();
        // The list is the first child of the content view.
        ListView list = (ListView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(file.getName(), list.getAdapter().getItem(0));
        // Tapping the item sets RESULT_OK with its full path and finishes the dialog.
        shadowOf(list).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertEquals(file.getAbsolutePath(), shadowOf(dialog).getResultIntent().getStringExtra(FileDialog.RESULT_PATH));
        assertTrue(dialog.isFinishing());
    }
}
