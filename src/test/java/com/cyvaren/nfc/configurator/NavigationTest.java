package com.cyvaren.nfc.configurator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.cyvaren.nfc.configurator.sam.Utils;
import com.cyvaren.nfc.configurator.stubs.SampleDevice;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class NavigationTest extends AppTest {

    @Test
    public void startShowsTheDrawerAndTheHomePageAndMakesTheDataFolders() {
        launch();
        // The left drawer must hold 7 entries; the tests below use positions 0, 5 and 6.
        assertEquals(7, ((ListView) activity.findViewById(R.id.left_drawer)).getAdapter().getCount());
        // Right after launch the first page is doWiFiInternet, not the home page, and its text
        // must include the driver button label.
        assertEquals("fake://doWiFiInternet", lastPage());
        assertTrue(web().pageText().contains(string(R.string.button_driver)));
        // Each of the four data folders must already exist as a directory under the app's external
        // files root.
        for (String folder : new String[]{"Driver", "Data", "Images", "Tmp"})
            assertTrue(new File(app.getExternalFilesDir(null), folder).isDirectory());
    }

    @Test
    public void homeAndInfoFromTheDrawerAndFromTheBottomBar() {
        launch();
        // Drawer item 6 opens the info page, whose text must carry 1.0 build: 1; item 0 goes back
        // home.
        drawerItem(6);
        assertEquals("fake://doLoadInfoPage", lastPage());
        assertTrue(web().pageText(), web().pageText().contains("1.0 build: 1"));
        drawerItem(0);
        assertEquals("fake://doLoadHomePage", lastPage());
        // The same two pages are reached through the bottom-bar buttons, with idle after each
        // click before the page is read.
        activity.findViewById(R.id.buttonInfo).performClick();
        idle();
        assertEquals("fake://doLoadInfoPage", lastPage());
        activity.findViewById(R.id.buttonHome).performClick();
        idle();
        assertEquals("fake://doLoadHomePage", lastPage());
    }

    @Test
    public void homeShowsTheDevicePageOnceADeviceIsRead() {
        launch();
        tap(new SampleDevice().device());
        // A trip to info and back shows that, once a device is read, the home button loads device
        // details instead of the home page.
        drawerItem(6);
        activity.findViewById(R.id.buttonHome).performClick();
        idle();
        assertEquals("fake://doLoadDeviceDetails", lastPage());
    }

    @Test
    public void defaultValuesAskFirstThenGoBackToTheParametersPage() {
        launch();
        tap(new SampleDevice().device());
        // Drawer item 5 first asks, with the default button label followed by a question mark. The
        // positive button then applies the defaults.
        drawerItem(5);
        assertTrue(dialogText().contains(string(R.string.button_default) + "?"));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // P01.01.02 is a 2-byte UI value. The sample holds 2305 (shown as 230.5 V with a scale of
        // 10), and after the reset it must hold the default 2300.
        int position = SampleDevice.position("P01.01.02");
        assertEquals(2300, Utils.getData(lovato().getNfcDevice().getParametersBuf(), position, 2, "UI"));
        assertEquals("fake://parameters_page", lastPage());
    }

    @Test
    public void busyStateShowsTheProgressBarsAndHidesThemWhenItEnds() {
        launch();
        View bar = activity.findViewById(R.id.progressBar);
        // Passing true, true and 40 must show the linear bar at 40 and set the busy flag. Passing
        // false, false and 0 must hide both the linear and the circular bar.
        activity.sendBusyState(true, true, 40);
        idle();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, ((android.widget.ProgressBar) bar).getProgress());
        assertTrue(lovato().getIsBusy());
        activity.sendBusyState(false, false, 0);
        idle();
        assertEquals(View.INVISIBLE, bar.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.circularProgressBar).getVisibility());
    }
}
