/*
 * Robolectric test of recovering a forgotten device password. A fake mail app is registered so
 * that a mailto intent resolves. A password-protected sample device is then tapped, and three
 * wrong passwords are given at the parameters prompt. The test follows the help dialog into a mail
 * intent, which must carry the device password only in encrypted Base64 form. After the mail
 * activity returns, it follows the next dialog into a dial intent.
 */
package com.cyvaren.nfc.configurator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Base64;

import androidx.appcompat.app.AlertDialog;

import com.cyvaren.nfc.configurator.stubs.SampleDevice;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RecoveryTest extends AppTest {

    private AlertDialog dialog() {
        // This cast works only while the newest dialog is an AppCompat AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void installMailApp() {
        // Registers an activity for ACTION_SENDTO with a mailto: URI in Robolectric's package
        // manager. This is done before launch, so the app finds a mail target when it asks.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.ComposeActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail);
    }

    @Test
    public void threeWrongPasswordsMailSupportTheEncryptedPasswordThenOfferACall() {
        installMailApp();
        launch();
        tap(new SampleDevice().passwordEnabled(true).device());
        activity.findViewById(R.id.buttonParameters).performClick();
        idle();
        // Each of the three attempts must first show the insert prompt. After the third wrong
        // answer, the help dialog takes its place.
        for (int attempt = 0; attempt < 3; attempt++) {
            assertTrue(dialogText().contains(string(R.string.dpc_insert)));
            answerDevicePassword("1111");
        }
        assertTrue(dialogText().contains(string(R.string.dpc_ucs_help)));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(1, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The encrypted password is the Base64 run after "password is:", ended by whitespace. It
        // must decode to 256 bytes, and the plain PASSWORD digits must not appear anywhere in the
        // text.
        Matcher encrypted = Pattern.compile("password is: \\s*([A-Za-z0-9+/=]+)\\s").matcher(text);
        assertTrue(text, encrypted.find());
        assertEquals(256, Base64.decode(encrypted.group(1), Base64.DEFAULT).length);
        assertFalse(text.contains(String.valueOf(SampleDevice.PASSWORD)));

        // Back from the mail app, which answers the request (code 3) with no result
        shadowOf(activity).receiveResult(mail, Activity.RESULT_CANCELED, null);
        idle();
        // Only after the returned result is the support call offered. Its positive button starts
        // ACTION_DIAL with a tel: URI.
        assertTrue(dialogText().contains(string(R.string.dpc_ucs_call)));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getData().getScheme());
    }
}
