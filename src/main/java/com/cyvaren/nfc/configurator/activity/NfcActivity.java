/*
 * Abstract base for the app's screens. onCreate builds the drawer, toolbar and drawer toggle from
 * the configuration a subclass returns, then sets up foreground NFC dispatch and an M24SR reader
 * and writer that share one main-thread Handler. While the activity is resumed, tag intents return
 * to onNewIntent, which stores the tag as the application's current tag, reads it and passes the
 * decoded message to handleNfcMsg. pendingAction is the state these paths share: readIdPrFromNfc
 * sets it, handOnNfcMessage consumes it and resets it to READ, and a cancelled progress dialog
 * also resets it.
 */
package com.cyvaren.nfc.configurator.activity;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Configuration;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.cyvaren.nfc.configurator.R;
import com.cyvaren.nfc.configurator.navdrawer.NavDrawerActivityConfiguration;
import com.cyvaren.nfc.configurator.navdrawer.NavDrawerItem;
import com.cyvaren.nfc.configurator.nfc.NDEFLovatoMessage;
import com.cyvaren.nfc.configurator.nfc.NfcReaderM24SR;
import com.cyvaren.nfc.configurator.nfc.NfcWriterM24SR;
import com.cyvaren.nfc.configurator.stproprietary.NDEFSimplifiedMessage;
import com.cyvaren.nfc.configurator.stproprietary.NFCApplication;
import com.cyvaren.nfc.configurator.stproprietary.NFCTag;
import com.cyvaren.nfc.configurator.stproprietary.PasswordDialogFragment;

/**
 * Base activity: the navigation drawer with its toolbar, and the NFC side, that is the tag
 * intents, the M24SR reader and writer and their dialogs' listeners.
 */
public abstract class NfcActivity extends AppCompatActivity implements NfcWriterM24SR.ProgressCanceledListener, PasswordDialogFragment.NoticeDialogListener {

    /**
     * Tells handleNfcMsg why the message was read: READ for a plain tap, READ_ID_PR_ACCESS after
     * readIdPrFromNfc asked for it.
     */
    public enum actionType {
        READ,
        READ_ID_PR_ACCESS
    }

    /**
     * Bound to the main looper in onCreate and given to both the reader and the writer, so what
     * they post runs on the UI thread; subclasses can post through it too.
     */
    protected Handler myUIHandler;
    /**
     * Kept after onCreate so selectItem and the click listener look items up in the same adapter
     * the drawer list shows.
     */
    private NavDrawerActivityConfiguration navConf;
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Null on a device without NFC, so onResume and onPause check it before touching foreground
     * dispatch.
     */
    private NfcAdapter nfcAdapter;
    /**
     * Sends tag intents back to this same activity class; built once in onCreate.
     */
    private PendingIntent nfcPendingIntent;
    private NfcReaderM24SR nfcReader;
    private NfcWriterM24SR nfcWriter;
    // the action the next read message is handed on with
    private actionType pendingAction = actionType.READ;
    /**
     * Result of the last updateNfcTag call, and false until a write has failed.
     */
    private boolean writeFailed = false;

    /**
     * Called once at the start of onCreate, before any view exists; the returned layout, view ids
     * and adapter are what the drawer is built from.
     */
    protected abstract NavDrawerActivityConfiguration getNavDrawerConfiguration();

    /**
     * Called by selectItem after the drawer is told to close, with the id of the chosen item,
     * whether or not an item with that id was found.
     */
    protected abstract void onNavItemSelected(int id);

    /**
     * Receives each message the reader decoded, together with the action pending at that moment;
     * the cast in handOnNfcMessage means the reader's message has to be an NDEFLovatoMessage.
     */
    public abstract void handleNfcMsg(actionType action, NDEFLovatoMessage ndefMessage);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myUIHandler = new Handler(Looper.getMainLooper());

        navConf = getNavDrawerConfiguration();
        // setContentView has to run before the findViewById calls below, because they look up ids
        // inside this layout.
        setContentView(navConf.getMainLayout());
        Toolbar toolbar = findViewById(navConf.getToolbarId());
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(navConf.getDrawerLayoutId());
        drawerLayout.setDrawerShadow(navConf.getDrawerShadow(), GravityCompat.START);
        drawerList = findViewById(navConf.getLeftDrawerId());
        drawerList.setAdapter(navConf.getBaseAdapter());
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position is turned into the item's own id, and selectItem then finds
                // the row again by that id.
                selectItem(((NavDrawerItem) navConf.getBaseAdapter().getItem(position)).getId(), true);
            }
        });
        // The toggle draws the drawer button on the toolbar and follows drawer events through
        // addDrawerListener; it shows the right state only after syncState in onPostCreate.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, navConf.getDrawerOpenDesc(), navConf.getDrawerCloseDesc());
        drawerLayout.addDrawerListener(drawerToggle);

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // SINGLE_TOP makes a resumed activity receive the tag through onNewIntent instead of a new
        // instance, and FLAG_MUTABLE lets the system add the tag extras to the intent.
        nfcPendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
        nfcReader = new NfcReaderM24SR(this, myUIHandler);
        nfcWriter = new NfcWriterM24SR(this, myUIHandler);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the saved state is restored, so the indicator matches a drawer that came back
        // open.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes the home button press that opens or closes the drawer; any other item
        // goes to the default handling.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * Marks the drawer item with this id, shows its label as title when the item asks so, closes
     * the drawer and hands the id to onNavItemSelected.
     */
    public void selectItem(int id, boolean animate) {
        BaseAdapter adapter = navConf.getBaseAdapter();
        // Linear search by id. An unknown id leaves the checked row and the title unchanged, but
        // the drawer still closes and onNavItemSelected still runs.
        for (int position = 0; position < adapter.getCount(); position++) {
            NavDrawerItem item = (NavDrawerItem) adapter.getItem(position);
            if (item.getId() == id) {
                // The checked row is the one NavDrawerAdapter draws with its on icon.
                drawerList.setItemChecked(position, true);
                if (item.updateActionBarTitle())
                    setTitle(item.getLabel());
                // The first item with a matching id wins.
                break;
            }
        }
        drawerLayout.closeDrawer(drawerList, animate);
        onNavItemSelected(id);
    }

    @Override
    public void onResume() {
        super.onResume();
        // With null filters and tech lists, every discovered tag is routed to this activity while
        // it is in front.
        if (nfcAdapter != null)
            nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, null, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (nfcAdapter != null)
            nfcAdapter.disableForegroundDispatch(this);
    }

    /**
     * A tag intent makes its tag the current one, reads it and hands the message on.
     */
    @Override
    public void onNewIntent(Intent intent) {
        String action = intent.getAction();
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // An intent with no tag or with another action, such as a plain relaunch, is ignored.
        if (tag == null || !(NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)))
            return;
        try {
            NFCTag nfcTag = new NFCTag(tag);
            // Stored application-wide so that readIdPrFromNfc and the cancel handler can reach the
            // same tag later.
            NFCApplication.getApplication().setCurrentTag(nfcTag);
            nfcReader.onTagChanged(nfcTag, true);
            // Shows the read as complete in the reader's dialog before the message is handed on.
            setNfcProgress(100);
            handOnNfcMessage();
        } catch (Exception e) {
            Log.e("cyvaren.nfc", e.getMessage(), e);
        }
    }

    /**
     * Reads the current tag again and hands it on as READ_ID_PR_ACCESS; with no tag in the field
     * the next tap is handed on so.
     */
    public void readIdPrFromNfc() {
        // Set before reading so handOnNfcMessage picks it up, whether the message comes now or
        // from the next tap through onNewIntent.
        pendingAction = actionType.READ_ID_PR_ACCESS;
        // A non-null result counts as a read of the current tag. Otherwise a dialog asks for a
        // tap, and pendingAction waits for that tap.
        if (nfcReader.onTagChanged(NFCApplication.getApplication().getCurrentTag(), true) != null)
            handOnNfcMessage();
        else
            nfcReader.showProgressDialog(getString(R.string.nfc_act_tag_wait_for_tapping), true);
    }

    private void handOnNfcMessage() {
        // Null when nothing was read; nothing is handed on then, and pendingAction stays set.
        NDEFSimplifiedMessage ndefMessage = nfcReader.getNdefMessage();
        if (ndefMessage != null) {
            // The action is taken and reset before the subclass is called, so a READ_ID_PR_ACCESS
            // request is used once and a read started from inside handleNfcMsg begins as READ.
            actionType action = pendingAction;
            pendingAction = actionType.READ;
            handleNfcMsg(action, (NDEFLovatoMessage) ndefMessage);
        }
    }

    public void updateNfcTag(byte[] prBuf, int prOffset, byte[] bpBuf, int bpOffset) {
        // Stores the inverse of the writer's success flag; the buffers and offsets go to the
        // writer unchanged.
        writeFailed = !nfcWriter.updateTag(prBuf, prOffset, bpBuf, bpOffset);
    }

    public boolean isWriteFailed() {
        return writeFailed;
    }

    public NDEFSimplifiedMessage getNdefMessage() {
        return nfcReader.getNdefMessage();
    }

    /**
     * Shows the progress in the reader's dialog; false tells the caller that it is not shown
     * elsewhere.
     */
    public boolean setNfcProgress(int value) {
        nfcReader.setPDialogProgress(value);
        return false;
    }

    @Override
    public void onProgressCanceledListener() {
        // Cancelling drops a pending READ_ID_PR_ACCESS, then calls the reader's three-argument
        // onTagChanged on the current tag.
        pendingAction = actionType.READ;
        nfcReader.onTagChanged(NFCApplication.getApplication().getCurrentTag(), true, true);
    }

    @Override
    public boolean onDiagPasswordPositiveClick(int requestCode, int resultCode, Intent data) {
        // the reader closes its own wait dialog when the locked read ends
        if (nfcReader.onDiagPasswordPositiveClick(requestCode, resultCode, data))
            handOnNfcMessage();
        // Always reports the click as handled; the message is handed on only when the reader
        // reports that the locked read succeeded.
        return true;
    }

    @Override
    public void onDiagPasswordNegativeClick(int requestCode, int resultCode, Intent data) {
        // The reader handles the refusal on its own. pendingAction is not reset here, so it
        // carries over to the next read.
        nfcReader.onDiagPasswordNegativeClick(requestCode, resultCode, data);
    }
}
