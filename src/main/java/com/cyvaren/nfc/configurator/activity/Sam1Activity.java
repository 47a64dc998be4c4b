/*
 * Drives the main screen of an NFC device configurator: it reacts to tag intents, shows dialogs,
 * handles the navigation drawer and the bottom radio buttons, and turns most actions into Token
 * messages posted to a UIThreadHandler, which does the work. Lifecycle callbacks start and stop
 * that handler's work with START, ACTIVITY_FOREGROUND and STOP tokens, and each onResume launches
 * a background task that replays the current intent to the NFC superclass. A tag read ends in
 * readParametersFromNfcBuffer, which stores the message on the shared application object. A write
 * goes through tryUpdateNfcTag, which keeps the buffers in fields until handleNfcMsg gets the
 * protection and ID read back and checks slave ID, mode bit and password. Permission requests and
 * password prompts park the blocked action in lastTokenType so that a grant or a correct password
 * can resend it.
 */
package com.cyvaren.nfc.configurator.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.google.android.material.snackbar.Snackbar;
import com.cyvaren.nfc.configurator.R;
import com.cyvaren.nfc.configurator.driver.Loader;
import com.cyvaren.nfc.configurator.driver.Model;
import com.cyvaren.nfc.configurator.entity.Token;
import com.cyvaren.nfc.configurator.filedialog.FileImportParametersTask;
import com.cyvaren.nfc.configurator.handler.UIThreadHandler;
import com.cyvaren.nfc.configurator.navdrawer.NavDrawerActivityConfiguration;
import com.cyvaren.nfc.configurator.navdrawer.NavDrawerAdapter;
import com.cyvaren.nfc.configurator.navdrawer.NavDrawerItem;
import com.cyvaren.nfc.configurator.navdrawer.NavMenuItem;
import com.cyvaren.nfc.configurator.nfc.NDEFLovatoMessage;
import com.cyvaren.nfc.configurator.sam.Constants;
import com.cyvaren.nfc.configurator.sam.LovatoApplication;
import com.cyvaren.nfc.configurator.sam.RSACipher;
import com.cyvaren.nfc.configurator.sam.Utils;
import com.cyvaren.nfc.configurator.thread.AppFolderQMigrationTask;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class Sam1Activity extends NfcActivity {

    /**
     * Request code for the document-tree picker opened by the folder migration dialog.
     * onActivityResult hands a successful result with this code to AppFolderQMigrationTask and
     * returns before any other handling.
     */
    private static final int READ_REQUEST_CODE = 42;
    /**
     * Request codes that onRequestPermissionsResult switches on; each selects which snackbar is
     * shown and whether lastTokenType is resent.
     */
    private final static int MY_PERMISSIONS_REQUEST_WRITE_STORAGE = 0;
    private static final int MY_PERMISSIONS_REQUEST_FINE_LOCATION = 1;
    /**
     * Only one progress dialog and one alert dialog are tracked. showMaterialDialog dismisses both
     * before it builds the next one, so each dialog it shows replaces the one it showed before.
     */
    private ProgressDialog pDialog;
    private AlertDialog aDialog;
    /**
     * Receives the Tokens posted by sendMessage and sendBusyState. It is created lazily in
     * onResume, so a token sent before then makes sendMessage throw inside its try and the token
     * is only logged, never delivered.
     */
    private UIThreadHandler inputHandler = null;
    /**
     * Shared application object that holds the device message, model, parameters, folder paths and
     * authentication flag. It is fetched in onResume, so it is still null for any code that runs
     * before the first resume.
     */
    private LovatoApplication lovatoApplication = null;
    private String dialogMessage = "";
    /**
     * The action held back by a permission request or password prompt. After a grant or a correct
     * password it is wrapped in a new Token and sent, so it must be set before the request or
     * prompt starts.
     */
    private Token.TOKEN_TYPE lastTokenType = Token.TOKEN_TYPE.LOAD_PARAMETERS_PAGE;

    /**
     * Pending write state filled by tryUpdateNfcTag and read by handleNfcMsg once the protection
     * and ID read comes back. nfc_write_pwd is compared with the password decoded from the tag,
     * and the bp and pr buffers with their offsets are passed unchanged to updateNfcTag.
     */
    private long nfc_write_pwd;
    private byte[] bpBinaryToWrite;
    private int bpOffsetAtToWrite;
    private byte[] prBinaryToWrite;
    private int prOffsetAtToWrite;
    /**
     * Set when the user accepts the migration dialog. createDataFolder only calls
     * performFileSearch while this is null, so after acceptance this activity instance stops
     * offering the migration.
     */
    private Intent folderMigrationIntent = null;

    /**
     * On cancellation the grant arrays are empty, so the length check treats that case as a
     * denial. A grant resends lastTokenType so the action the user started goes on without another
     * tap; a denial only shows a snackbar.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_STORAGE: {// If request is cancelled, the result arrays are empty.
                Log.i("cyvaren.nfc", "Received response for write storage permission request.");
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i("cyvaren.nfc", "Storage permission has now been granted.");
                    Snackbar.make(findViewById(R.id.webView), R.string.permision_available_write_storage,
                            Snackbar.LENGTH_SHORT).show();
                    // Resumes the action that checkSelfPermission parked in lastTokenType.
                    sendMessage(new Token(lastTokenType));
                } else {
                    Log.i("cyvaren.nfc", "Storage permission was NOT granted.");
                    Snackbar.make(findViewById(R.id.webView), R.string.permissions_not_granted,
                            Snackbar.LENGTH_SHORT).show();
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_FINE_LOCATION:
                Log.i("cyvaren.nfc", "Received response for coarse location permission request.");
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // If request is cancelled, the result arrays are empty.
                    Log.i("cyvaren.nfc", "Coarse location permission has now been granted.");
                    Snackbar.make(findViewById(R.id.webView), R.string.permision_granted,
                            Snackbar.LENGTH_SHORT).show();
                    sendMessage(new Token(lastTokenType));
                } else {
                    Log.i("cyvaren.nfc", "Coarse location permission was NOT granted.");
                    Snackbar.make(findViewById(R.id.webView), R.string.permissions_not_granted,
                            Snackbar.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Returns true when write storage is already granted and also on API 26 and above, where no
     * request is made. Only below API 26 without the grant does it store token_type, start the
     * request and return false, and the caller must then not send its token;
     * onRequestPermissionsResult resends it on a grant. Example: API 25 without the grant returns
     * false and prompts, while API 30 without the grant returns true with no prompt.
     */
    public boolean checkSelfPermission(Token.TOKEN_TYPE token_type) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // Permission is missing and must be requested.
                lastTokenType = token_type;
                // The rationale is shown only if the user has denied before; the snackbar stays
                // until OK is tapped, and only that tap starts the request.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Provide an additional rationale to the user. This would happen if the user denied this
                    // request previously, but didn't check the "Don't ask again" checkbox.
                    Log.i("cyvaren.nfc", "Displaying permission rationale to provide additional context.");
                    Snackbar.make(findViewById(R.id.webView), R.string.permission_write_storage_rationale,
                            Snackbar.LENGTH_INDEFINITE).setAction(R.string.dpc_OK, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ActivityCompat.requestPermissions(Sam1Activity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
                        }
                    }).show();
                } else {// Request the write storage permission now.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
                }
                // False tells the caller to wait for onRequestPermissionsResult instead of sending
                // its token now.
                return false;
            }
        } else {
            return true;
        }
        // Reached only on API 26 and above when the permission is not granted.
        return true;
    }

    /**
     * Same pattern as checkSelfPermission but for fine location, with no API level gate: whenever
     * the grant is missing it stores token_type, requests the permission (through the rationale
     * snackbar if needed) and returns false.
     */
    public boolean checkSelfPermissionLocation(Token.TOKEN_TYPE token_type) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            lastTokenType = token_type;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                Log.i("cyvaren.nfc", "Displaying permission rationale to provide additional context.");
                Snackbar.make(findViewById(R.id.webView), R.string.permission_access_coarse_location_rationale,
                        Snackbar.LENGTH_INDEFINITE).setAction(R.string.dpc_OK, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityCompat.requestPermissions(Sam1Activity.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                MY_PERMISSIONS_REQUEST_FINE_LOCATION);
                    }
                }).show();
            } else {// Request the location permission now.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_FINE_LOCATION);
            }
            return false;
        } else {
            return true;
        }
    }


    /**
     * Builds the drawer with seven items in display order and the layout ids it needs. The
     * Constants.NAV_* ids given here are the values onNavItemSelected switches on, and the boolean
     * argument is true for Home, Parameters and Info and false for the rest.
     */
    @Override
    protected NavDrawerActivityConfiguration getNavDrawerConfiguration() {
        ArrayList<NavDrawerItem> items = new ArrayList<>();
        items.add(NavMenuItem.create(Constants.NAV_HOME, getResources().getString(R.string.button_home), R.drawable.ic_home_off, R.drawable.ic_home_on, true, this));
        items.add(NavMenuItem.create(Constants.NAV_PARAMETER, getResources().getString(R.string.button_parameters), R.drawable.ic_parameters_off_32dp, R.drawable.ic_parameters_on_32dp, true, this));
        items.add(NavMenuItem.create(Constants.NAV_DRV, getResources().getString(R.string.button_driver), R.drawable.ic_file_download_32dp, R.drawable.ic_file_download_on_32dp, false, this));
        items.add(NavMenuItem.create(Constants.NAV_SHARE, getResources().getString(R.string.button_share), R.drawable.ic_share_32dp, R.drawable.ic_share_on_32dp, false, this));
        items.add(NavMenuItem.create(Constants.NAV_OPEN, getResources().getString(R.string.button_import), R.drawable.ic_file_upload_32dp, R.drawable.ic_file_upload_on_32dp, false, this));
        items.add(NavMenuItem.create(Constants.NAV_DEF, getResources().getString(R.string.button_default), R.drawable.ic_default_parameters_off_32dp, R.drawable.ic_default_parameters_on_32dp, false, this));
        items.add(NavMenuItem.create(Constants.NAV_INFO, getResources().getString(R.string.button_info), R.drawable.ic_info_off, R.drawable.ic_info_on, true, this));
        NavDrawerActivityConfiguration navDrawerActivityConfiguration = new NavDrawerActivityConfiguration();
        navDrawerActivityConfiguration.setMainLayout(R.layout.navdrawer_main);
        navDrawerActivityConfiguration.setDrawerLayoutId(R.id.drawer_layout);
        navDrawerActivityConfiguration.setLeftDrawerId(R.id.left_drawer);
        navDrawerActivityConfiguration.setDrawerShadow(R.drawable.drawer_shadow);
        navDrawerActivityConfiguration.setToolbarId(R.id.toolbar);
        navDrawerActivityConfiguration.setDrawerOpenDesc(R.string.drawer_open);
        navDrawerActivityConfiguration.setDrawerCloseDesc(R.string.drawer_close);
        NavDrawerAdapter navDrawerAdapter = new NavDrawerAdapter
                (this, R.layout.navdrawer_item, items);
        navDrawerActivityConfiguration.setBaseAdapter(navDrawerAdapter);
        return navDrawerActivityConfiguration;
    }

    /**
     * Runs the chosen action 350 ms later on the main thread. Parameters and Home check their
     * radio button and call the click handler with a null view, which takes the branch that sends
     * the page token; a non-null view would call selectItem instead. Every other id goes to
     * onClickBaseButtons.
     */
    @Override
    protected void onNavItemSelected(final int id) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                switch (id) {
                    case Constants.NAV_PARAMETER:
                        RadioButton buttonParameters = findViewById(R.id.buttonParameters);
                        buttonParameters.setChecked(true);
                        onClickButtonParameters(null);
                        break;
                    case Constants.NAV_HOME:
                        RadioButton buttonHome = findViewById(R.id.buttonHome);
                        buttonHome.setChecked(true);
                        onClickButtonHome(null);
                        break;
                    default:
                        onClickBaseButtons(id);
                }
            }
        }, 350L);
    }

    /**
     * Turns on WebView remote debugging only on API 19 and above and only when the installed app
     * is flagged debuggable.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        Log.v(getClass().getSimpleName(), "onCreate()");
        super.onCreate(icicle);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
    }

    /**
     * The settings item is consumed without any action; other items fall through to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only replaces the activity's intent. The work happens in onResume, which reads getIntent()
     * and has MyNfcTagDetectionTask pass it to the superclass.
     */
    @Override
    public void onNewIntent(Intent intent) {
        Log.v(getClass().getSimpleName(), "onNewIntent");
        setIntent(intent);
    }


    @Override
    public void onResume() {
        super.onResume();
        // The action decides below whether setup runs; MyNfcTagDetectionTask later resets it to
        // ACTION_MAIN after the intent has been handled.
        String action = getIntent().getAction();
        Log.v(getClass().getName(), "onResume action: " + action);
        // A tag-discovery intent on an activity whose application object and handler already exist
        // skips setup. A first launch or any other action goes through the setup branch.
        if ((NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action))
                && lovatoApplication != null && inputHandler != null) {
            // Tag intent on an already initialized activity: no setup needed
        } else {
            try {
                if (lovatoApplication == null) {
                    lovatoApplication = (LovatoApplication) getApplication();
                }
                // Setup runs only while the close-on-pause flag is true; the flag is set to true
                // again right after, so the next non-tag resume repeats setup unless the flag is
                // cleared in between.
                if (lovatoApplication.isCloseThreadsOnPause()) {
                    lovatoApplication.setCulture(Locale.getDefault().getLanguage());
                    if (inputHandler == null)
                        inputHandler = new UIThreadHandler(this, getApplicationContext());
                    // May show the folder migration dialog and start a driver download when
                    // mod.txt is missing.
                    createDataFolder();
                    // START is sent only when no device message is stored; onDestroy clears it, so
                    // a recreated activity starts again.
                    if (lovatoApplication.getNfcDevice() == null)
                        sendMessage(new Token(Token.TOKEN_TYPE.START));
                }
                lovatoApplication.setCloseThreadsOnPause(true);
            } catch (Exception e) {
                // A failure here is logged and the foreground token below is still sent.
                Log.e("cyvaren.nfc", e.getMessage(), e);
            }
        }
        try {
            sendMessage(new Token(Token.TOKEN_TYPE.ACTIVITY_FOREGROUND));

            // Every resume starts a new task, which shows the busy state, replays the intent to
            // the superclass on a background thread and then clears the busy state.
            new MyNfcTagDetectionTask(this).execute();

        } catch (Exception e) {
            Log.e("cyvaren.nfc", e.getMessage(), e);
        }
    }

    /**
     * STOP is sent only when the close-on-pause flag is set and a handler exists. If the
     * application object is still null the exception is caught and logged after super.onPause has
     * run.
     */
    @Override
    public void onPause() {
        try {
            super.onPause();
            if (lovatoApplication.isCloseThreadsOnPause()) {
                if (inputHandler != null) {
                    sendMessage(new Token(Token.TOKEN_TYPE.STOP));
                }
            }
        } catch (Exception e) {
            Log.e("cyvaren.nfc", e.getMessage(), e);
        }
    }

    /**
     * Clearing the stored device means the next setup pass in onResume sends START again.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        lovatoApplication.setNfcDevice(null);
        Log.v("cyvaren.nfc", "onDestroy()");
    }

    /**
     * Handles two outcomes. READ_ID_PR_ACCESS is the protection and ID read started by
     * tryUpdateNfcTag: the tag's slave ID must equal the stored device's, bit 0x01 of
     * protectBuf[0] must be set, and when bit 0x02 is set the stored password must match the tag's
     * or the user is prompted. Example: protectBuf[0] = 0x03 with nfc_write_pwd 0 and a tag
     * password of 1234 opens the prompt, while 0x01 writes at once without a password check. Any
     * other action is a plain read, which goes to readParametersFromNfcBuffer.
     */
    @Override
    public void handleNfcMsg(NfcActivity.actionType action, NDEFLovatoMessage ndefMessage) {
        Log.v("cyvaren.nfc", "handleNfcMessage " + action);
        if (action == NfcActivity.actionType.READ_ID_PR_ACCESS) {
            byte[] protectBuf = ndefMessage.getProtectBuf();
            byte[] tagSlaveId = ndefMessage.getSlaveId();
            // The same decoding of the protect buffer is used by the password dialog and the
            // recovery email, so all three see the same number.
            long password = Utils.convertToLong(1, protectBuf, 2);
            if (Arrays.equals(tagSlaveId, lovatoApplication.getNfcDevice().getSlaveId())) {
                if ((protectBuf[0] & 0x01) != 0) {
                    if ((protectBuf[0] & 0x02) != 0 && nfc_write_pwd != password) {
                        // The tag's password is stored so DIALOG_PASSWORD_SEND_CONFIRMATION can
                        // check the user's entry against it.
                        lovatoApplication.setCurrentDevicePassword(password);
                        showMaterialDialog(Constants.DIALOG_PASSWORD_SEND_CONFIRMATION);
                    } else {
                        // The writes use the buffers and offsets saved by the last tryUpdateNfcTag
                        // call.
                        updateNfcTag(prBinaryToWrite, prOffsetAtToWrite, bpBinaryToWrite, bpOffsetAtToWrite);
                        if (isWriteFailed()) {
                            showMaterialDialog(Constants.DIALOG_GENERIC, getString(R.string.nfc_act_com_err));
                        } else {
                            // PARAMETERS_SAVED is posted only when isWriteFailed reports no
                            // failure; a failed write leaves only the error dialog.
                            sendMessage(new Token(Token.TOKEN_TYPE.PARAMETERS_SAVED));
                            showMaterialDialog(Constants.DIALOG_GENERIC, getString(R.string.ndef_simple_msg_write_ok));

                        }
                    }
                } else {
                    showMaterialDialog(Constants.DIALOG_GENERIC, getString(R.string.error_not_in_off_write));
                }
            } else {
                showMaterialDialog(Constants.DIALOG_GENERIC, getString(R.string.error_notmatching_write));
            }
        } else {
            // When the handler reports the parameters as not saved, the read waits behind
            // DIALOG_CONFIRM_OVERWRITE_DATA, whose OK posts UPDATE_READ_PARAMETERS instead of
            // reading here.
            if (inputHandler.isParamSaved()) readParametersFromNfcBuffer();
            else showMaterialDialog(Constants.DIALOG_CONFIRM_OVERWRITE_DATA);
        }
    }

    /**
     * When the superclass returns false, the progress value is forwarded as an indeterminate
     * IS_BUSY token. The method returns true in both cases.
     */
    @Override
    public boolean setNfcProgress(int value) {
        if (!super.setNfcProgress(value))
            sendBusyState(true, true, value);
        return true;
    }

    /**
     * Does nothing unless a message exists with protect, slave ID and parameter buffers.
     * Authentication is granted at once only when bit 0x02 of the first protect byte is clear;
     * otherwise the password dialog is needed before the parameters page opens. The message is
     * then stored as the current device and LOAD_DEVICE_DETAILS is posted after 50 ms.
     */
    public void readParametersFromNfcBuffer() {
        Log.v("cyvaren.nfc", "readParametersFromNfcBuffer ");
        NDEFLovatoMessage ndefMessage = (NDEFLovatoMessage) getNdefMessage();
        if (ndefMessage != null && ndefMessage.getProtectBuf() != null && ndefMessage.getSlaveId() != null && ndefMessage.getParametersBuf() != null) {
            if ((ndefMessage.getProtectBuf()[0] & 0x02) == 0) { // Protection bit clear: no password required
                lovatoApplication.setAuthenticathed(true);
            } else lovatoApplication.setAuthenticathed(false);
            byte[] pBuffer = ndefMessage.getProtectBuf();
            // Sets bit 0x01 in the stored copy of the protect buffer and keeps the other bits.
            // Example: 0x02 becomes 0x03 and 0x00 becomes 0x01.
            pBuffer[0] = (byte) (pBuffer[0] | 0x01);
            ndefMessage.setProtectBuf(pBuffer);
            lovatoApplication.setNfcDevice(ndefMessage);
            sendMessage(new Token(Token.TOKEN_TYPE.LOAD_DEVICE_DETAILS), 50);
        }
    }

    /**
     * Saves all five values and starts the protection and ID read; the actual write happens later
     * in handleNfcMsg. A second call before the read returns replaces the pending buffers.
     */
    public void tryUpdateNfcTag(byte[] bpBinaryToWrite, int bpOffsetAtToWrite, long nfc_write_pwd, byte[] prBinaryToWrite, int prOffsetAtToWrite) {
        Log.v("cyvaren.nfc", "TryUpdateNfcTag ");
        this.nfc_write_pwd = nfc_write_pwd;
        this.bpBinaryToWrite = bpBinaryToWrite;
        this.bpOffsetAtToWrite = bpOffsetAtToWrite;
        this.prBinaryToWrite = prBinaryToWrite;
        this.prOffsetAtToWrite = prOffsetAtToWrite;

        super.readIdPrFromNfc();
    }

    /**
     * Replaces only the password and reuses the buffers and offsets stored by the last
     * five-argument call, so that call must have come first.
     */
    public void tryUpdateNfcTag(long inputPwd) {
        Log.v("cyvaren.nfc", "TryUpdateNfcTag inputPwd");
        this.nfc_write_pwd = inputPwd;

        super.readIdPrFromNfc();
    }

    /**
     * A null token is ignored. The delay is in milliseconds, and a null handler makes
     * obtainMessage throw, which is caught and logged, so the token is dropped.
     */
    private void sendMessage(Token token, int interval) {
        if (token != null) {
            try {
                Message msg;
                msg = inputHandler.obtainMessage();
                msg.obj = token;
                inputHandler.sendMessageDelayed(msg, interval);
            } catch (Exception ex) {
                Log.e("cyvaren.nfc", ex.getMessage(), ex);
            }
        }
    }

    private void sendMessage(Token token) {
        sendMessage(token, 0);
    }

    /**
     * Picks the root folder: the app-specific external files directory on API 26 and above, or a
     * folder named by the dataFolder preference under external storage below that. It then creates
     * the driver, data, images and tmp folders in that order.
     */
    private void createDataFolder() {
        try {
            File filesDir;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                filesDir = getBaseContext().getExternalFilesDir(null);
            } else {
                filesDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Utils.getPreference(getApplicationContext(), "dataFolder", "Lovato"));
            }
            lovatoApplication.setRootFolder(filesDir.getAbsolutePath());
            filesDir = new File(lovatoApplication.getDriverFolder());
            // mkdirs() returns false for a folder that already exists, so isDirectory() accepts
            // it. Each folder is tried only after the one before it exists; on a failure filesDir
            // stays at the failing folder and its path is logged. Example: if the data folder
            // fails, images and tmp are not tried and the data folder path is logged.
            if (filesDir.mkdirs() || filesDir.isDirectory())
                filesDir = new File(lovatoApplication.getDataFolder());
            if (filesDir.mkdirs() || filesDir.isDirectory())
                filesDir = new File(lovatoApplication.getImagesFolder());
            if (filesDir.mkdirs() || filesDir.isDirectory())
                filesDir = new File(lovatoApplication.getTmpFolder());
            if (filesDir.mkdirs() || filesDir.isDirectory())
                Log.i("cyvaren.nfc", "App Folders OK");
            else Log.i("cyvaren.nfc", filesDir.getAbsolutePath());

            // On API 26 and above the legacy-folder check runs on each call until the user accepts
            // the migration.
            if(folderMigrationIntent==null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) performFileSearch();

            File modFile = new File(lovatoApplication.getDriverFolder(), "mod.txt");
            // A missing mod.txt starts a driver download only when both permissions are already
            // held. Because of short-circuit evaluation the location check, and any location
            // request, happens only after the storage check returns true.
            if (!modFile.exists() && checkSelfPermission((Token.TOKEN_TYPE) null) && checkSelfPermissionLocation(null))
                onClickBaseButtons(Constants.NAV_DRV);
        } catch (Exception e) {
            Log.e("cyvaren.nfc", e.getMessage(), e);
        }
    }

    /**
     * Updates the text of the progress dialog if one exists; empty strings are ignored, and a null
     * string throws inside the try and is logged.
     */
    public void setDialogMessage(String msg) {
        try {
            if (pDialog != null && !msg.equals("")) {
                pDialog.setMessage(msg);
            }
        } catch (Exception ex) {
            Log.e("cyvaren.nfc", ex.getMessage(), ex);
        }
    }

    /**
     * Shows a dialog with no message and no follow-up token.
     */
    public void showMaterialDialog(int dialogType) {
        showMaterialDialog(dialogType, null);
    }

    /**
     * Shows a dialog with a message and no follow-up token.
     */
    public void showMaterialDialog(int dialogType, final String message) {
        showMaterialDialog(dialogType, message, null);
    }

    /**
     * Posted to myUIHandler, so callers on any thread may use it. Both tracked dialogs are
     * dismissed first; an id that no case matches shows nothing but still closes them. message is
     * used only by the cases that display it, and downloadType only by DIALOG_GENERIC_CONFIRM.
     */
    public void showMaterialDialog(final int id, final String message, final Token.TOKEN_TYPE downloadType) {
        myUIHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (pDialog != null) pDialog.dismiss();
                    if (aDialog != null) aDialog.dismiss();

                    switch (id) {
                        // Spinner that the user cannot cancel; it stays until another
                        // showMaterialDialog call dismisses it.
                        case Constants.DIALOG_DOWNLOD_DRIVER_PROGRESS:
                            pDialog = new ProgressDialog(Sam1Activity.this);
                            pDialog.setTitle(R.string.app_name);
                            pDialog.setMessage(getString(R.string.da_progress));
                            pDialog.setIndeterminate(true);
                            pDialog.setCancelable(false);
                            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            pDialog.show();
                            break;
                        case Constants.DIALOG_DOWNLOD_DRIVER_PROGRESS_SUCCESS:
                            aDialog = new AlertDialog.Builder(Sam1Activity.this)
                                    .setTitle(R.string.app_name)
                                    .setMessage(R.string.da_success)
                                    .setPositiveButton(R.string.dpc_OK, null).setCancelable(false).show();
                            break;
                        case Constants.DIALOG_DOWNLOD_DRIVER_PROGRESS_FAILED:
                            aDialog = new AlertDialog.Builder(Sam1Activity.this)
                                    .setTitle(R.string.app_name)
                                    .setMessage(R.string.da_error)
                                    .setPositiveButton(R.string.dpc_OK, null).setCancelable(false).show();
                            break;
                        case Constants.DIALOG_DOWNLOD_DRIVER_PROGRESS_ALREADY_UPDATED:
                            aDialog = new AlertDialog.Builder(Sam1Activity.this)
                                    .setTitle(R.string.app_name)
                                    .setMessage(R.string.da_updated)
                                    .setPositiveButton(R.string.dpc_OK, null).setCancelable(false).show();
                            break;
                        case Constants.DIALOG_NO_DEVICE_CONNECTION:
                            aDialog = new AlertDialog.Builder(Sam1Activity.this)
                                    .setTitle(R.string.app_name)
                                    .setMessage(R.string.no_device_connection)
                                    .setPositiveButton(R.string.dpc_OK, null).setCancelable(false).show();
                            break;
                        case Constants.DIALOG_DEVICE_UNKNOWN:
                            aDialog = new AlertDialog.Builder(Sam1Activity.this)
                                    .setTitle(R.string.app_name)
                                    .setMessage(R.string.device_unknown)
                                    .setPositiveButton(R.string.dpc_OK, null).setCancelable(false).show();
                            break;
                        case Constants.DIALOG_PASSWORD_CONFIRMATION:
                        // Both password dialogs share one layout and listener. The id chosen at
                        // creation decides which stored password is expected and what happens on a
                        // match.
                        case Constants.DIALOG_PASSWORD_SEND_CONFIRMATION: {
                            // array so the click listener can update it
                            final int errorCounter[] = {0};
                            final EditText edittext = new EditText(Sam1Activity.this);
                            // Numeric keyboard with masked input.
                            edittext.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                            edittext.setHint(R.string.pw_title);
                            // The keyboard's Done key clicks the positive button, so both paths
                            // run the same check.
                            edittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                @Override
                                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                                        aDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                                        return true;
                                    }
                                    return false;
                                }
                            });
                            aDialog = new AlertDialog.Builder(Sam1Activity.this)
                                    .setTitle(R.string.app_name)
                                    .setMessage(R.string.dpc_insert)
                                    .setView(edittext)
                                    .setCancelable(false)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .setNegativeButton(R.string.dpc_cancel, null)
                                    .create();
                            // The positive button gets its own listener after show because
                            // AlertDialog closes the dialog on a click of a builder button. This
                            // way a wrong entry leaves the dialog open for another try.
                            aDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(final DialogInterface dialog) {
                                    Button b = ((AlertDialog) dialog)
                                            .getButton(AlertDialog.BUTTON_POSITIVE);
                                    b.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            errorCounter[0]++;
                                            long pwd;
                                            // DIALOG_PASSWORD_CONFIRMATION expects the password
                                            // decoded from the stored device's protect buffer; the
                                            // send confirmation expects the tag password that
                                            // handleNfcMsg stored.
                                            if (id == Constants.DIALOG_PASSWORD_CONFIRMATION)
                                                pwd = Utils.convertToLong(1, lovatoApplication.getNfcDevice().getProtectBuf(), 2);
                                            else pwd = lovatoApplication.getCurrentDevicePassword();

                                            // The double negation means the entry is accepted only
                                            // when it is non-empty and equal as a number. Example:
                                            // an expected 42 accepts "0042" because BigInteger
                                            // ignores leading zeros, and an empty field is
                                            // rejected.
                                            if (!(edittext.getText().toString().isEmpty() || !BigInteger.valueOf(pwd).equals(new BigInteger(edittext.getText().toString())))) {
                                                // A confirmation marks the session authenticated and
                                                // resends the parked action; a send confirmation
                                                // posts UPDATE_NFC_TAG carrying the checked
                                                // password.
                                                if (id == Constants.DIALOG_PASSWORD_CONFIRMATION) {
                                                    lovatoApplication.setAuthenticathed(true);
                                                    Token token = new Token(lastTokenType);
                                                    sendMessage(token);
                                                    dialog.dismiss();
                                                } else {
                                                    dialog.dismiss();
                                                    Token token = new Token(Token.TOKEN_TYPE.UPDATE_NFC_TAG);
                                                    token.setPwd(pwd);
                                                    sendMessage(token);
                                                }
                                            } else {
                                                // Only the confirmation dialog counts attempts: the
                                                // first two wrong entries only change the title, and
                                                // the third opens the recovery dialog. The send
                                                // dialog allows any number of tries.
                                                if (id == Constants.DIALOG_PASSWORD_CONFIRMATION && errorCounter[0] >= 3) {
                                                    dialog.dismiss();
                                                    showMaterialDialog(Constants.DIALOG_CONTACT_UCS_PASSWORD_RECOVERY);
                                                }
                                                // The title shows the error and the field is cleared
                                                // for the next try.
                                                aDialog.setTitle(getString(R.string.dpc_wrong));
                                                edittext.setText(null);
                                            }
                                        }
                                    });
                                }
                            });
                            aDialog.show();
                            break;
                        }
                        case Constants.DIALOG_SEND_PARAMETERS_SUCCESS:
                            aDialog = new AlertDialog.Builder(Sam1Activity.this)
                                    .setTitle(R.string.app_name)
                                    .setMessage(R.string.dsp_ok)
                                    .setPositiveButton(R.string.dpc_OK, null).setCancelable(false).show();
                            break;
                        case Constants.DIALOG_SEND_PARAMETERS_WITH_ERRORS:
                            aDialog = new AlertDialog.Builder(Sam1Activity.this)
                                    .setTitle(R.string.app_name)
                                    .setMessage(R.string.dsp_with_errors)
                                    .setPositiveButton(R.string.dpc_OK, null)
                                    .setCancelable(false).show();
                            break;
                        // Shows the message argument.
                        case Constants.DIALOG_GENERIC:
                            Log.e("cyvaren.nfc", "------------------------> " + dialogMessage);
                            aDialog = new AlertDialog.Builder(Sam1Activity.this)
                                    .setTitle(R.string.app_name)
                                    .setMessage(message)
                                    .setPositiveButton(R.string.dpc_OK, null).setCancelable(false).show();
                            break;
                        case Constants.DIALOG_CONFIRM_OVERWRITE_DATA:
                            // OK posts UPDATE_READ_PARAMETERS so the read that handleNfcMsg held
                            // back goes ahead; Cancel drops it.
                            aDialog = new AlertDialog.Builder(Sam1Activity.this)
                                    .setTitle(R.string.drp_overWrite)
                                    .setMessage(R.string.drp_confirm_overWrite)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            Token token = new Token(Token.TOKEN_TYPE.UPDATE_READ_PARAMETERS);
                                            sendMessage(token);
                                        }
                                    })
                                    .setNegativeButton(R.string.dpc_cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setCancelable(false).show();
                            break;
                        // OK formats the stored device password with %04d, encrypts it with
                        // RSACipher and opens an email draft that contains the cipher text.
                        // Example: 42 is formatted as 0042 and 12345 as 12345, since 4 is only a
                        // minimum width. Crypto exceptions are only printed, and then no email is
                        // composed.
                        case Constants.DIALOG_CONTACT_UCS_PASSWORD_RECOVERY:
                            aDialog = new AlertDialog.Builder(Sam1Activity.this)
                                    .setTitle(R.string.app_name)
                                    .setMessage(getString(R.string.dpc_ucs_help))
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                long pwd = Utils.convertToLong(1, lovatoApplication.getNfcDevice().getProtectBuf(), 2);
                                                String encryptedPwd = new RSACipher().encrypt(String.format(Locale.getDefault(), "%04d", pwd));
                                                Log.v(getClass().getSimpleName(), (String.format(Locale.getDefault(), "password encrypted: %s", encryptedPwd)));
                                                composePasswordSupportEmail(encryptedPwd);
                                            } catch (NoSuchAlgorithmException | BadPaddingException | IllegalBlockSizeException | NoSuchPaddingException | InvalidKeyException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    })
                                    .setNegativeButton(R.string.dpc_cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setCancelable(false).show();
                            break;
                        // OK opens the dialer prefilled with a fixed number; ACTION_DIAL does not
                        // place the call itself.
                        case Constants.DIALOG_CALL_UCS_PASSWORD_RECOVERY:
                            aDialog = new AlertDialog.Builder(Sam1Activity.this)
                                    .setTitle(R.string.app_name)
                                    .setMessage(message)
                                    .setPositiveButton(R.string.dpc_OK, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(Intent.ACTION_DIAL);
                                            intent.setData(Uri.parse("tel:+390000000000"));
                                            startActivity(intent);
                                        }
                                    })
                                    .setNegativeButton(R.string.dpc_cancel, null)
                                    .setCancelable(false).show();
                            break;
                        // Only on API 26 and above. OK opens a document-tree picker that starts at
                        // the legacy data folder, and setting folderMigrationIntent stops
                        // createDataFolder from offering the migration again; the picked tree
                        // comes back under READ_REQUEST_CODE.
                        case Constants.DIALOG_MIGRATE_DATA_FOLDER_Q:
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                aDialog = new AlertDialog.Builder(Sam1Activity.this)
                                        .setTitle(R.string.app_name)
                                        .setMessage(message)
                                        .setPositiveButton(R.string.dpc_OK, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Utils.getPreference(getApplicationContext(), "dataFolder", "Lovato");
                                                DocumentFile file = DocumentFile.fromFile(new File(path));
                                                folderMigrationIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                                folderMigrationIntent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, file.getUri());
                                                startActivityForResult(folderMigrationIntent, READ_REQUEST_CODE);
                                            }
                                        })
                                        .setNegativeButton(R.string.dpc_cancel, null)
                                        .setCancelable(false).show();
                            }
                            break;
                        // OK posts a token of the given downloadType, so one dialog serves any
                        // action that needs a yes or no; Cancel posts nothing.
                        case Constants.DIALOG_GENERIC_CONFIRM:
                            aDialog = new AlertDialog.Builder(Sam1Activity.this)
                                    .setTitle(R.string.app_name)
                                    .setMessage(message)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            Token token = new Token(downloadType);
                                            sendMessage(token);
                                        }
                                    })
                                    .setNegativeButton(R.string.dpc_cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setCancelable(false).show();
                            break;
                    }
                } catch (Exception e) {
                    Log.e("cyvaren.nfc", e.getMessage(), e);
                }
            }
        });
    }

    /**
     * A non-null view comes from the radio button and only selects the drawer item. The null path
     * from onNavItemSelected sends LOAD_DEVICE_DETAILS when isWiFiCX02Available is true and
     * LOAD_HOME_PAGE otherwise.
     */
    public void onClickButtonHome(View view) {
        try {
            if (view != null) {
                selectItem(Constants.NAV_HOME, true);
            } else {
                sendMessage(lovatoApplication.isWiFiCX02Available() ?
                        new Token(Token.TOKEN_TYPE.LOAD_DEVICE_DETAILS) :
                        new Token(Token.TOKEN_TYPE.LOAD_HOME_PAGE));
            }
        } catch (Exception ex) {
            Log.e("cyvaren.nfc", ex.getMessage(), ex);
        }
    }

    /**
     * The null path checks, in order, that isWiFiCX02Available is true, that a model is loaded and
     * that the session is authenticated, and shows the matching dialog at the first failure.
     * lastTokenType is set before the password prompt so a correct entry opens the parameters
     * page.
     */
    public void onClickButtonParameters(View view) {
        try {
            if (view != null) {
                selectItem(Constants.NAV_PARAMETER, true);
            } else {
                if (lovatoApplication.isWiFiCX02Available()) {
                    if (lovatoApplication.getModel() != null) {
                        lastTokenType = Token.TOKEN_TYPE.LOAD_PARAMETERS_PAGE;
                        if (!lovatoApplication.isAuthenticathed()) {
                            showMaterialDialog(Constants.DIALOG_PASSWORD_CONFIRMATION);
                        } else {
                            sendMessage(new Token(lastTokenType));
                        }
                    } else {
                        showMaterialDialog(Constants.DIALOG_DEVICE_UNKNOWN);
                    }
                } else
                    showMaterialDialog(Constants.DIALOG_NO_DEVICE_CONNECTION);
            }
        } catch (Exception e) {
            Log.e("cyvaren.nfc", e.getMessage(), e);
        }
    }

    /**
     * A non-null view only selects the drawer item; the null path sends LOAD_INFO_PAGE.
     */
    public void onClickButtonInfo(View view) {
        try {
            if (view != null) {
                selectItem(Constants.NAV_INFO, true);
            } else sendMessage(new Token(Token.TOKEN_TYPE.LOAD_INFO_PAGE));
        } catch (Exception ex) {
            Log.e("cyvaren.nfc", ex.getMessage(), ex);
        }
    }

    /**
     * NAV_DEF goes through a confirmation that posts SET_ALL_TO_DEFAULT on OK and skips the
     * permission check. The other ids clear the bottom radio group, re-checking Info only for
     * NAV_INFO, store their token in lastTokenType and send it only when checkSelfPermission
     * returns true.
     */
    public void onClickBaseButtons(int id) {
        if (id == Constants.NAV_DEF)
            showMaterialDialog(Constants.DIALOG_GENERIC_CONFIRM, getString(R.string.button_default) + "?", Token.TOKEN_TYPE.SET_ALL_TO_DEFAULT);
        else {
            ((RadioGroup) findViewById(R.id.panelBottom)).clearCheck();
            switch (id) {
                case Constants.NAV_DRV:
                    lastTokenType = Token.TOKEN_TYPE.DOWNLOAD_DRIVERS;
                    break;
                case Constants.NAV_INFO:
                    ((RadioButton) findViewById(R.id.buttonInfo)).setChecked(true);
                    lastTokenType = Token.TOKEN_TYPE.LOAD_INFO_PAGE;
                    break;
                case Constants.NAV_SHARE:
                    lastTokenType = Token.TOKEN_TYPE.SHARE;
                    break;
                case Constants.NAV_OPEN:
                    lastTokenType = Token.TOKEN_TYPE.IMPORT_FILE_PARAMETERS;
                    break;
            }
            if(checkSelfPermission(lastTokenType))
                sendMessage(new Token(lastTokenType));
        }
    }

    /**
     * Packs the busy state into one IS_BUSY token: the flag in bool, the indeterminate choice as
     * the text "true" or "false", and the progress value in interval. It is sent at once without
     * sendMessage's try, so a null handler throws to the caller.
     */
    public void sendBusyState(boolean isBusy, boolean indeterminate, int value) {
        Token token = new Token(Token.TOKEN_TYPE.IS_BUSY);
        token.setBool(isBusy);
        token.setText(indeterminate ? "true" : "false");
        token.setInterval(value);
        Message msg = inputHandler.obtainMessage();
        msg.obj = token;
        inputHandler.sendMessage(msg);
    }


    /**
     * A successful folder pick is handled first and returns. Other results are handled when OK,
     * and PASSWORD_RECOVERY_DIALOG is handled whatever its result code, since the email app's
     * result is not checked.
     */
    @Override
    public synchronized void onActivityResult(final int requestCode, int resultCode, final Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        Log.v(getClass().getName(), "onActivityResult requestCode: " + requestCode + " resultCode" + resultCode);
        if (requestCode == READ_REQUEST_CODE && resultCode == RESULT_OK) {
            // Migrate the legacy data folder picked by the user
            new AppFolderQMigrationTask(this).execute(resultIntent);

            return;
        }

        if (resultCode == RESULT_OK || requestCode == Constants.PASSWORD_RECOVERY_DIALOG) {
            switch (requestCode) {
                case Constants.FILEDIALOG_IMPORT_FILE_PARAMETERS:
                    try {
                        // The picked path comes in the RESULT_PATH extra. The file's first line is
                        // split on semicolons: field 0 is the model code and field 1 the numeric
                        // type id.
                        final String path = resultIntent.getStringExtra("RESULT_PATH");
                        final List<String> resultList = Utils.readTextFile(new FileInputStream(path));
                        Model model = lovatoApplication.getModel();
                        Loader loader = null;
                        // With no model, offline editing on, or no parameters, a Loader loads the
                        // driver for the file's type id. If that gives a model, the app switches
                        // to offline editing with the loaded model and parameters.
                        if (model == null || lovatoApplication.isOfflineEdit() || lovatoApplication.getParameters() == null) {
                            String[] result = resultList.get(0).split(";");
                            loader = new Loader(lovatoApplication.getDriverFolder(), lovatoApplication.getImagesFolder(), this, lovatoApplication.getCulture());
                            loader.load(Integer.parseInt(result[1]));
                            model = loader.getModel();
                            if (model != null) {
                                lovatoApplication.setIsOfflineEdit(true);
                                lovatoApplication.setParameters(loader.getParameters());
                                lovatoApplication.setModel(model);
                            }
                        }
                        // Decision with a header "ABC;7": a target "ABC" of type 7 imports at
                        // once, "ABC" of type 5 asks for confirmation showing 5 and 7, "XYZ" of
                        // type 5 or no model at all shows the toast, and "XYZ" of type 7 does
                        // nothing.
                        String targetCode = ((model != null) ? model.getCodiceModello() : null);
                        String importCode = resultList.get(0).split(";")[0].trim();
                        int targetType = (model != null) ? model.getIdModello() : -1;
                        int importType = Integer.parseInt(resultList.get(0).split(";")[1]);
                        // Chosen after the loader step, so a file that switched the app to offline
                        // editing loads the parameters offline instead of sending them to the
                        // device.
                        final Token.TOKEN_TYPE tokenType = lovatoApplication.isOfflineEdit() ? Token.TOKEN_TYPE.LOAD_PARAMETERS_OFFLINE : Token.TOKEN_TYPE.SEND_PARAMETERS_ALL;
                        if (targetCode == null || !targetCode.equals(importCode)) {
                            if (targetCode == null || targetType != importType) {
                                Toast.makeText(getBaseContext(), getString(R.string.import_alldifferent), Toast.LENGTH_LONG).show();
                            }
                        } else if (targetType != importType) {
                            // loader stays null when the existing model was used, and the task
                            // gets it as it is.
                            final Loader finalLoader = loader;
                            final AlertDialog dialog = new AlertDialog.Builder(this)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(String.format(getString(R.string.import_modeldifferent), String.valueOf(targetType), String.valueOf(importType)))
                                    .setPositiveButton(getString(R.string.generalYes), new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int which) {
                                            new FileImportParametersTask(Sam1Activity.this, resultList, path, lovatoApplication, inputHandler, tokenType, finalLoader).execute((Void) null);
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.generalNo), null)
                                    .create();
                            dialog.show();
                            // The button colours are set after show(), since the buttons only
                            // exist once the dialog is shown.
                            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.orange_middle));
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.orange_middle));
                            Log.i("cyvaren.nfc", "OK FILE " + path);
                        } else {
                            new FileImportParametersTask(Sam1Activity.this, resultList, path, lovatoApplication, inputHandler, tokenType, loader).execute((Void) null);
                        }
                    } catch (Exception ex) {
                        Log.e("cyvaren.nfc", ex.getMessage(), ex);
                    }
                    break;
                // Shares the picked file through a chooser. A failure while building the subject
                // is logged and the file is still shared, only without a subject.
                case Constants.FILEDIALOG_SEND_FILE_BY_EMAIL:
                    try {
                        final String path = resultIntent.getStringExtra("RESULT_PATH");
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        try {
                            String subject = "-";
                            // A path containing both prefixes gets the evt prefix, because that
                            // check comes second.
                            if (path.contains("/prm_")) subject = getString(R.string.prefix_prm);
                            if (path.contains("/evt_")) subject = getString(R.string.prefix_evt);
                            // The file name is split on underscores: part 1 becomes the middle of
                            // the subject and part 3 is parsed with yyyyMMdd and formatted back;
                            // fewer than four parts throws and leaves out the subject.
                            String[] result = new File(path).getName().split("_");
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("[ %s ] - %s - %s", subject, result[1],
                                    sdf.format(sdf.parse(result[3])).replace("00:00:00", "")));

                        } catch (Exception ex) {
                            Log.e("cyvaren.nfc", ex.getMessage(), ex);
                        }
                        File fileWithinMyDir = new File(path);
                        // The authority string must match the file provider declared for the app,
                        // or getUriForFile throws and the share is only logged.
                        Uri fileUri = FileProvider.getUriForFile(getApplicationContext(), "com.cyvaren.nfc.configurator.provider", fileWithinMyDir);
                        sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                        startActivity(Intent.createChooser(sendIntent, ""));
                        Log.i("cyvaren.nfc", "OK FILE " + path);
                    } catch (Exception ex) {
                        Log.e("cyvaren.nfc", ex.getMessage(), ex);
                    }
                    break;
                // Reached after the email app returns; it offers the phone call dialog next.
                case Constants.PASSWORD_RECOVERY_DIALOG:
                    try {
                        showMaterialDialog(Constants.DIALOG_CALL_UCS_PASSWORD_RECOVERY, getString(R.string.dpc_ucs_call));
                    } catch (Exception ex) {
                        Log.e("cyvaren.nfc", ex.getMessage(), ex);
                    }
            }
        } else if (resultCode == RESULT_CANCELED) {
            Log.i("cyvaren.nfc", "CANCELED");
        }
    }

    /**
     * ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps, and the recipient,
     * subject and body come from the extras. The result is requested with PASSWORD_RECOVERY_DIALOG
     * so onActivityResult follows up with the call dialog; when no app resolves, nothing happens.
     */
    public void composePasswordSupportEmail(String encryptedPwd) {
        String[] TO = new String[]{"service@support.example"};
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Help needed, recovery NFC device password");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Please help me recovering my device password, contact me at \n\n'INSERT YOUR PHONE NUMBER' \n\n My encrypted password is: \n\n" + encryptedPwd + "\n\ndecrypt password using private key at https://8gwifi.org/RSAFunctionality?keysize=2048");

        if (emailIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(emailIntent, Constants.PASSWORD_RECOVERY_DIALOG);
        }
    }

    /**
     * Passes the intent to the superclass onNewIntent, skipping this class's override, which would
     * only store it. It is called from MyNfcTagDetectionTask's background thread.
     */
    public void onNfcNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Builds the same legacy path that createDataFolder uses below API 26 and offers the migration
     * only when that folder exists.
     */
    public void performFileSearch() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Utils.getPreference(getApplicationContext(), "dataFolder", "Lovato");
        File dataFolder = new File(path);
        if (dataFolder.exists() && dataFolder.isDirectory())
            showMaterialDialog(Constants.DIALOG_MIGRATE_DATA_FOLDER_Q, getString(R.string.driver_migrate));
    }

    /**
     * Runs the superclass intent handling off the main thread and wraps it in busy-state tokens.
     */
    private static class MyNfcTagDetectionTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<Sam1Activity> activityReference;

        // only retain a weak reference to the activity
        MyNfcTagDetectionTask(Sam1Activity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            // The busy spinner shows before the background work starts.
            activityReference.get().sendBusyState(true, true, 0);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Sam1Activity activity = activityReference.get();
            // the activity may be gone by now
            if (activity != null)
                activity.onNfcNewIntent(activity.getIntent());
            return null;
        }

        @Override
        protected void onPostExecute(Void results) {
            Sam1Activity activity = activityReference.get();
            if (activity == null)
                return;
            // The busy state is cleared only when the activity still exists.
            activity.sendBusyState(false, false, 0);
            // Resetting the action keeps a later onResume from taking the tag-intent branch again
            // for the same intent.
            activity.getIntent().setAction(Intent.ACTION_MAIN);
        }
    }

}
