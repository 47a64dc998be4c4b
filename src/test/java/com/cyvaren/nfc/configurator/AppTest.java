/*
 * Base for Robolectric tests that drive Sam1Activity. Before each test it runs AsyncTask work at
 * once on the calling thread, grants fine location and copies the sample driver folder into the
 * app's external files dir, with .gif files going to Images and the rest to Driver. Subclasses
 * must call launch() before any helper that touches controller, activity or the web view, since
 * those are set only there. Each helper that starts work idles the main looper for a second, so
 * posted tasks finish before the test asserts. Results are read back from the visible text of the
 * last dialog, the pages and scripts recorded by the web view's shadow, and the parameter buffer
 * of the app's device.
 */
package com.cyvaren.nfc.configurator;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cyvaren.nfc.configurator.activity.Sam1Activity;
import com.cyvaren.nfc.configurator.sam.LovatoApplication;
import com.cyvaren.nfc.configurator.sam.Utils;
import com.cyvaren.nfc.configurator.stubs.HostWebView;
import com.cyvaren.nfc.configurator.stubs.M24SRDevice;
import com.cyvaren.nfc.configurator.stubs.SampleDevice;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

/**
 * Runs Sam1Activity in Robolectric as the app runs it: the sample driver already in its Driver and
 * Images folders (unless a test downloads it), location granted, AsyncTasks run in place.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Relative, so it resolves against the working directory of the test run; DownloadTest also
     * serves this folder and compares installed files with it.
     */
    protected static final File SAMPLE_DRIVER = new File("stubs/driver");
    protected Application app;
    /**
     * Null until launch() builds the activity; activity is the same object as controller.get().
     */
    protected ActivityController<Sam1Activity> controller;
    protected Sam1Activity activity;

    @Before
    public void setUpApp() throws Exception {
        // A direct executor makes each AsyncTask's background work run inside execute on the
        // calling thread, rather than on a pool the tests would have to wait for.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        // Granted up front so that downloads start without a prompt; DownloadTest denies it again
        // where it tests the request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        File root = app.getExternalFilesDir(null);
        // Sorts by suffix, which is case-sensitive: a name ending ".gif" goes to Images, every
        // other to Driver under the same name, e.g. mod.txt lands at Driver/mod.txt.
        for (File file : SAMPLE_DRIVER.listFiles())
            Utils.copyFile(file, new File(root, (file.getName().endsWith(".gif") ? "Images/" : "Driver/") + file.getName()));
    }

    /** Changes the app's copy of a sample driver table, as another driver would have it. */
    protected void editDriver(String table, String from, String to) throws Exception {
        // ISO-8859-1 maps each byte to one char and back, so bytes outside the replaced text come
        // out unchanged whatever encoding the table uses.
        Path path = new File(app.getExternalFilesDir(null), "Driver/" + table).toPath();
        String text = new String(Files.readAllBytes(path), StandardCharsets.ISO_8859_1);
        // Fails at once if the text is absent, so a changed sample table cannot quietly leave the
        // test running on an unedited driver.
        if (!text.contains(from))
            throw new AssertionError(table + " lacks " + from);
        // String.replace changes every occurrence, not only the first.
        Files.write(path, text.replace(from, to).getBytes(StandardCharsets.ISO_8859_1));
    }

    protected Sam1Activity launch() {
        // setup() runs create, start, resume and makes the activity visible; idle() then runs what
        // the activity posted while starting. Tests that edit the driver do so before this call.
        controller = Robolectric.buildActivity(Sam1Activity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected void idle() {
        // Advances the paused main looper's clock by one second and runs every task due within it;
        // tasks delayed further stay queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A tap of the device's tag while the app is in front. */
    protected void tap(M24SRDevice device) {
        // Pause, new intent, resume is the order in which Android delivers an intent to an
        // activity already in front.
        controller.pause().newIntent(device.tapIntent()).resume();
        idle();
    }

    protected LovatoApplication lovato() {
        return (LovatoApplication) app;
    }

    protected HostWebView web() {
        // Shadow.extract returns the Robolectric shadow of the activity's web view, here a
        // HostWebView whose pages and scripts lists record what the activity loaded and ran.
        return Shadow.extract(activity.findViewById(R.id.webView));
    }

    protected String lastPage() {
        List<String> pages = web().pages;
        // Takes the last entry; with nothing recorded yet get(-1) throws
        // IndexOutOfBoundsException.
        return pages.get(pages.size() - 1);
    }

    protected String lastScript() {
        List<String> scripts = web().scripts;
        return scripts.get(scripts.size() - 1);
    }

    /** What the page does with a link of its own, http://APP/... */
    protected void link(String path) {
        WebView webView = activity.findViewById(R.id.webView);
        web().getWebViewClient().shouldOverrideUrlLoading(webView, "http://APP/" + path);
        idle();
    }

    /** Title and message of the dialog shown last. */
    protected String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder text = new StringBuilder();
        // The latest dialog may already be dismissed, so isShowing decides; a closed or absent
        // dialog gives the empty string, which tests use to mean no dialog.
        if (dialog != null && dialog.isShowing())
            collectText(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    /**
     * Walks the tree depth-first and adds the text of each visible TextView as its own line; an
     * EditText is a TextView, so typed text is included too.
     */
    private void collectText(View view, StringBuilder text) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
            text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectText(((ViewGroup) view).getChildAt(i), text);
    }

    /**
     * Depth-first search that returns the first EditText found, or null when the tree holds none.
     */
    protected static EditText findEditText(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Types the text into the app's device password dialog (7 or 12) and presses its OK. */
    protected void answerDevicePassword(String password) {
        // The latest dialog must be an AlertDialog holding an EditText, or the cast or setText
        // call fails.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    protected void drawerItem(int position) {
        ListView drawer = activity.findViewById(R.id.left_drawer);
        // Fires the drawer's item click listener for the position; the tests use 2 for download, 3
        // for share and 4 for import.
        shadowOf(drawer).performItemClick(position);
        idle();
    }

    /** The value of the sample device's parameter in the app's copy of the parameter buffer. */
    protected long value(String code) {
        return value(code, "UI");
    }

    protected long value(String code, String formato) {
        // Position and length come from the sample device's layout for the parameter code, and
        // formato selects how Utils.getData reads those bytes.
        return Utils.getData(lovato().getNfcDevice().getParametersBuf(), SampleDevice.position(code), SampleDevice.length(code), formato);
    }

    protected String string(int id, Object... args) {
        return app.getString(id, args);
    }
}
