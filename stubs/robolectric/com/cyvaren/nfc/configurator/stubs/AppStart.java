// Stands in for a phone: starts the app in Robolectric with the driver server up, lets it download the sample driver, taps the sample device and prints what the app shows.
package com.cyvaren.nfc.configurator.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cyvaren.nfc.configurator.R;
import com.cyvaren.nfc.configurator.activity.Sam1Activity;
import com.cyvaren.nfc.configurator.sam.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Run with: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    // the app's background work, run between the main thread's tasks as a phone would
    private final Queue<Runnable> background = new ArrayDeque<>();
    private HostWebView screen;
    private int pagesShown = 0;
    private int scriptsShown = 0;
    private String dialogShown = "";

    @Test
    public void start() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DriverServer server = DriverServer.start(new File("stubs/driver"));
        Utils.setPreference(app, "downloadDriverUrl", server.url());
        try {
            System.out.println("== the app starts");
            ActivityController<Sam1Activity> controller = Robolectric.buildActivity(Sam1Activity.class).setup();
            screen = Shadow.extract(controller.get().findViewById(R.id.webView));
            runAndShow();

            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing())
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            System.out.println("== the sample device is tapped");
            controller.pause().newIntent(new SampleDevice().device().tapIntent()).resume();
            runAndShow();
        } finally {
            server.stop();
        }
    }

    /** Runs the app's pending work one task at a time, printing each new page, script and dialog. */
    private void runAndShow() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        show();
        for (int task = 0; task < 1000; task++) {
            if (!looper.isIdle())
                looper.runOneTask();
            else if (!background.isEmpty())
                background.poll().run();
            else if (!looper.getNextScheduledTaskTime().isZero())
                looper.runToNextTask();
            else
                break;
            show();
        }
    }

    private void show() {
        if (screen.pages.size() > pagesShown) {
            pagesShown = screen.pages.size();
            System.out.println("page " + screen.pages.get(pagesShown - 1) + ": " + screen.pageText());
        }
        while (screen.scripts.size() > scriptsShown) {
            String script = screen.scripts.get(scriptsShown++);
            System.out.println("  " + (script.length() > 100 ? script.substring(0, 100) + "…" : script));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder text = new StringBuilder();
        if (dialog != null && dialog.isShowing())
            collectText(dialog.getWindow().getDecorView(), text);
        if (text.length() > 0 && !text.toString().equals(dialogShown)) {
            dialogShown = text.toString();
            System.out.println("dialog: " + dialogShown);
        }
    }

    private void collectText(View view, StringBuilder text) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0)
            text.append(text.length() > 0 ? " | " : "").append(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectText(((ViewGroup) view).getChildAt(i), text);
    }
}
