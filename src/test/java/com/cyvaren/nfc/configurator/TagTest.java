/*
 * Robolectric tests of reading and writing the emulated NFC tag. Each test taps an M24SRDevice
 * built by SampleDevice, which may be given a tag read or write password, device password
 * protection, off mode or another slave id. The test then checks the page shown, the dialog text
 * and the writes the tag records. payloadOffset locates record payloads in the message read before
 * a send, so the offsets of later writes can be compared with them. The local helpers answer the
 * tag password fragment, detect an open progress dialog, open the parameters and edit one
 * Functions parameter after a tap.
 */
package com.cyvaren.nfc.configurator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.cyvaren.nfc.configurator.nfc.NfcWriterM24SR;
import com.cyvaren.nfc.configurator.sam.Utils;
import com.cyvaren.nfc.configurator.stubs.M24SRDevice;
import com.cyvaren.nfc.configurator.stubs.SampleDevice;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class TagTest extends AppTest {

    /** Types the text into the tag password dialog and presses its OK. */
    private void answerTagPassword(String password) {
        // The tag password prompt is a framework DialogFragment stored under the tag "dialog", not
        // an AppCompat dialog, so its AlertDialog comes from android.app.
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog");
        android.app.AlertDialog dialog = (android.app.AlertDialog) fragment.getDialog();
        findEditText(dialog.getWindow().getDecorView()).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static boolean progressShown() {
        // Each shown ProgressDialog is checked with isShowing, so one that was shown and then
        // closed does not count.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof ProgressDialog && dialog.isShowing())
                return true;
        return false;
    }

    private void openParameters() {
        activity.findViewById(R.id.buttonParameters).performClick();
        idle();
    }

    /** Reads the device, opens the menu Functions and sets one of its parameters. */
    private void editAfterTap(M24SRDevice device, String code, String value) {
        tap(device);
        openParameters();
        link("MENU_CLICK/02/Functions");
        link("SAVE_VALUE/" + code + "/" + value);
    }

    /** Where the payload of the record of this type (followed by its id, if any) starts in the message. */
    private static int payloadOffset(byte[] message, byte... typeAndId) {
        // A linear scan for the first match. The bound i + length <= message.length keeps j inside
        // the array. If the bytes match at index 40 with three search bytes, the payload starts at
        // 43.
        for (int i = 0; i + typeAndId.length <= message.length; i++) {
            boolean match = true;
            for (int j = 0; j < typeAndId.length && match; j++)
                match = message[i + j] == typeAndId[j];
            if (match)
                return i + typeAndId.length;
        }
        throw new AssertionError("no record " + new String(typeAndId, 0, 2));
    }

    @Test
    public void tapReadsTheDeviceAndShowsItsPage() throws Exception {
        launch();
        tap(new SampleDevice().device());
        assertEquals("fake://doLoadDeviceDetails", lastPage());
        List<String> scripts = web().scripts;
        assertTrue(scripts.contains("javascript:setDevice('Pump controller DEV1')"));
        assertTrue(scripts.contains("javascript:setVersion('3')"));
        assertTrue(scripts.contains("javascript:setSerialNumber('12345678')"));
        // The Base64 body of the last setImage script is cut after the data-URI prefix and before
        // the closing quote and parenthesis. It must equal the driver's gif byte for byte. The
        // MIME decoder skips line breaks in the Base64.
        String image = null;
        for (String script : scripts)
            if (script.startsWith("javascript:setImage('data:image/gif;base64,"))
                image = script.substring("javascript:setImage('data:image/gif;base64,".length(), script.length() - 2);
        assertArrayEquals(Files.readAllBytes(new File(SAMPLE_DRIVER, "0x420507.gif").toPath()),
                Base64.getMimeDecoder().decode(image));
    }

    @Test
    public void tapOfADeviceWhoseFamilyCodeIsAbove127FindsItsModel() throws Exception {
        // The model line gets 200 in place of 5, and the slave id's third byte is (byte) 200,
        // which Java holds as -56. The device is still found only if that byte is taken as
        // unsigned.
        editDriver("mod.txt", "\t7\t5\t0\t", "\t7\t200\t0\t");
        launch();
        tap(new SampleDevice().slaveId(new byte[]{0x42, 0x03, (byte) 200, 0x07}).device());
        assertEquals("fake://doLoadDeviceDetails", lastPage());
        assertTrue(web().scripts.contains("javascript:setDevice('Pump controller DEV1')"));
    }

    @Test
    public void tapOfADeviceThatNoDriverKnowsShowsTheMessagePage() {
        launch();
        // A slave id that no driver lists must lead to the message page with the unknown-device
        // text.
        tap(new SampleDevice().slaveId(SampleDevice.UNKNOWN_SLAVE_ID).device());
        assertEquals("fake://doLoadMessagePage", lastPage());
        assertTrue(web().pageText().contains(string(R.string.device_unknown)));
    }

    @Test
    public void tapWithEditsPendingAsksBeforeReadingTheDeviceAgain() {
        launch();
        M24SRDevice device = new SampleDevice().device();
        // After P02.02 is edited to 70, a second tap must ask before overwriting the edit and stay
        // on the parameters page. Once the positive button is pressed, the device is read again
        // and the one-byte P02.02 is back to its sample value of 50.
        editAfterTap(device, "P02.02", "70");
        tap(device);
        assertTrue(dialogText().contains(string(R.string.drp_confirm_overWrite)));
        assertTrue(dialogText().contains(string(R.string.drp_overWrite)));
        assertEquals("fake://parameters_page", lastPage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("fake://doLoadDeviceDetails", lastPage());
        assertEquals(50, Utils.getData(lovato().getNfcDevice().getParametersBuf(), SampleDevice.position("P02.02"), 1, "UI"));
    }

    @Test
    public void readLockedTagAsksTheTagPasswordAndReadsOnlyWithTheRightOne() {
        launch();
        M24SRDevice device = new SampleDevice().device();
        device.setReadPassword(SampleDevice.TAG_PASSWORD);
        tap(device);
        // With a wrong tag password, the read stops: no progress dialog stays open, no device page
        // loads and no device is held. A second tap with the right password reads normally.
        answerTagPassword("0FC6D1207101BA3E6C3D096E4657EA9A");
        assertFalse(progressShown());
        assertFalse(web().pages.contains("fake://doLoadDeviceDetails"));
        assertNull(lovato().getNfcDevice());
        tap(device);
        answerTagPassword(SampleDevice.TAG_PASSWORD);
        assertEquals("fake://doLoadDeviceDetails", lastPage());
    }

    @Test
    public void parametersOfAProtectedDeviceAskTheDevicePasswordFirst() {
        launch();
        tap(new SampleDevice().passwordEnabled(true).device());
        openParameters();
        assertTrue(dialogText().contains(string(R.string.dpc_insert)));
        // A wrong device password shows the wrong-password text and keeps the device page. 1234
        // opens the parameters.
        answerDevicePassword("1111");
        assertTrue(dialogText().contains(string(R.string.dpc_wrong)));
        assertEquals("fake://doLoadDeviceDetails", lastPage());
        answerDevicePassword("1234");
        assertEquals("fake://parameters_page", lastPage());
    }

    @Test
    public void sendWritesPrAndBpBetweenTheStatusBytes() {
        launch();
        M24SRDevice device = new SampleDevice().device();
        byte[] before = device.getNdefMessage();
        // The offsets come from the message as it was before any write. BP's search includes its
        // status byte 0x22, so bp is the first byte after it, and bp - 1 is that status byte.
        int pr = payloadOffset(before, (byte) 'P', (byte) 'R');
        int bp = payloadOffset(before, (byte) 'B', (byte) 'P', (byte) 0x22);
        // Password enable is set to 1. After the send, PR's first byte must be 0x03, and BP must
        // hold 1 at that parameter's offset.
        editAfterTap(device, SampleDevice.PASSWORD_ENABLE, "1");
        link("SEND_PARAMETERS");
        byte[] message = device.getNdefMessage();
        assertEquals(0x03, message[pr]);
        assertEquals(1, message[bp + SampleDevice.position(SampleDevice.PASSWORD_ENABLE)]);
        assertEquals(0x22, message[bp - 1]);
        // The tag must see four writes in this order: the status byte set to 0x11, the PR payload,
        // the BP payload, then the status byte back to 0x22. The status byte therefore changes
        // before the data and is restored only after both records are written.
        List<Integer> offsets = new ArrayList<>();
        for (M24SRDevice.Write write : device.getWrites())
            offsets.add(write.offset);
        assertEquals(List.of(bp - 1, pr, bp, bp - 1), offsets);
        assertArrayEquals(new byte[]{0x11}, device.getWrites().get(0).data);
        assertArrayEquals(new byte[]{0x22}, device.getWrites().get(3).data);
        assertTrue(dialogText().contains(string(R.string.ndef_simple_msg_write_ok)));
    }

    @Test
    public void sendRefusesADeviceNotInOffModeAndWaitsForATapWhenTheTagIsGoneThenRefusesAnotherDevice() {
        launch();
        // In offMode(false) the send is refused with the not-in-off-mode error. Once the tag
        // leaves the field, the send waits for a tap, and a device with another slave id is
        // refused. Neither tag gets any write.
        M24SRDevice device = new SampleDevice().offMode(false).device();
        editAfterTap(device, "P02.02", "70");
        link("SEND_PARAMETERS");
        assertTrue(dialogText().contains(string(R.string.error_not_in_off_write)));
        device.removeFromField();
        link("SEND_PARAMETERS");
        assertTrue(dialogText().contains(string(R.string.nfc_act_tag_wait_for_tapping)));
        M24SRDevice other = new SampleDevice().slaveId(new byte[]{0x42, 0x03, 0x05, 0x08}).device();
        tap(other);
        assertTrue(dialogText().contains(string(R.string.error_notmatching_write)));
        assertTrue(device.getWrites().isEmpty());
        assertTrue(other.getWrites().isEmpty());
    }

    @Test
    public void sendThatTheTagRefusesShowsTheCommunicationError() {
        launch();
        M24SRDevice device = new SampleDevice().device();
        // A write password on the tag makes the send end with the communication error, and the tag
        // records no write.
        device.setWritePassword(SampleDevice.TAG_PASSWORD);
        editAfterTap(device, "P02.02", "70");
        link("SEND_PARAMETERS");
        assertTrue(dialogText().contains(string(R.string.nfc_act_com_err)));
        assertTrue(device.getWrites().isEmpty());
    }

    @Test
    public void sendAfterAPasswordChangeAsksTheDevicePassword() {
        launch();
        M24SRDevice device = new SampleDevice().passwordEnabled(true).device();
        tap(device);
        openParameters();
        answerDevicePassword("1234");
        link("MENU_CLICK/02/Functions");
        // Changing the advanced password to 4321 makes the send ask for the device password. 4321
        // is rejected, and nothing is written until the old 1234 is given.
        link("SAVE_VALUE/" + SampleDevice.PASSWORD_ADVANCED + "/4321");
        link("SEND_PARAMETERS");
        assertTrue(dialogText().contains(string(R.string.dpc_insert)));
        answerDevicePassword("4321");
        assertTrue(dialogText().contains(string(R.string.dpc_wrong)));
        assertTrue(device.getWrites().isEmpty());
        answerDevicePassword("1234");
        assertTrue(dialogText().contains(string(R.string.ndef_simple_msg_write_ok)));
        byte[] message = device.getNdefMessage();
        int pr = payloadOffset(message, (byte) 'P', (byte) 'R');
        // PR bytes 1 and 2 hold the new password big-endian: 4321 is 0x10E1, so 0x10 and then
        // 0xE1.
        assertEquals(4321, ((message[pr + 1] & 0xFF) << 8) | (message[pr + 2] & 0xFF));
    }

    @Test
    public void writerClosesItsProgressDialogAfterAPlainWriteAPasswordWriteAndABackPress() {
        launch();
        M24SRDevice device = new SampleDevice().device();
        tap(device);
        // A writer built on the main looper must leave no progress dialog open in three cases. The
        // first is a plain write. The second is a write that needs the tag password, answered
        // through onDiagPasswordPositiveClick with RESULT_OK and a password extra. The third is a
        // back press followed by closeProgressDialog.
        NfcWriterM24SR writer = new NfcWriterM24SR(activity, new Handler(Looper.getMainLooper()));
        writer.writeTag("plain text");
        idle();
        assertFalse(progressShown());
        assertTrue(dialogText().contains(string(R.string.ndef_simple_msg_write_ok)));
        device.setWritePassword(SampleDevice.TAG_PASSWORD);
        writer.writeTag("locked text");
        idle();
        writer.onDiagPasswordPositiveClick(0, NfcWriterM24SR.RESULT_OK, new Intent().putExtra("password", SampleDevice.TAG_PASSWORD));
        idle();
        assertFalse(progressShown());
        // ISO-8859-1 maps each byte to one char, so the written ASCII text can be searched in the
        // raw message.
        assertTrue(new String(device.getNdefMessage(), StandardCharsets.ISO_8859_1).contains("locked text"));
        writer.showProgressDialog(string(R.string.nfc_act_tag_writing), false);
        idle();
        ((ProgressDialog) ShadowDialog.getLatestDialog()).onBackPressed();
        writer.closeProgressDialog();
        idle();
        assertFalse(progressShown());
    }
}
