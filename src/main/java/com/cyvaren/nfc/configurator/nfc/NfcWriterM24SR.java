/*
 * Writes data to the app's current NFC tag and reports progress and results in dialogs. Each write
 * first calls pingTag to connect and close the tag. writeTag sends a NDEFLovatoMessage built from
 * the text; when the tag asks for a password, the password dialog opens, and its callbacks build
 * resultIntent and pass it to onActivityResult, which retries with writeLockedNDEFMessage on the
 * stored text. updateTag instead writes raw byte blocks between a write-in-progress marker and a
 * write-ended marker. _writeStatus and _dialog are shared by all these calls, and every dialog
 * change runs in a Runnable posted to updateBarHandler, so the changes happen in the order they
 * were posted.
 */
package com.cyvaren.nfc.configurator.nfc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.tech.IsoDep;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.cyvaren.nfc.configurator.R;
import com.cyvaren.nfc.configurator.stproprietary.NFCApplication;
import com.cyvaren.nfc.configurator.stproprietary.NFCTag;
import com.cyvaren.nfc.configurator.stproprietary.PasswordDialogFragment;
import com.cyvaren.nfc.configurator.stproprietary.stndefwritestatus;

import java.io.IOException;

/**
 * NfcWriter functionalities.
 */
public class NfcWriterM24SR implements PasswordDialogFragment.NoticeDialogListener {

    /**
     * Request code the password callbacks pass to onActivityResult, which only tries a locked
     * write when it matches.
     */
    public static final int DIALOG_FRAGMENT_WRITE = 2;
    private Activity parentActivity;
    private ProgressDialog _dialog = null;
    /**
     * Result code onActivityResult requires, together with DIALOG_FRAGMENT_WRITE, before a locked
     * write; it is a local value, not the same as Activity.RESULT_OK.
     */
    public static final int RESULT_OK = 101;
    /**
     * All dialog work is posted here, so it runs on this handler's thread in posting order, not on
     * the thread that called the write method.
     */
    private Handler updateBarHandler;
    /**
     * The parent activity, cast in the constructor; the progress dialog's back press notifies it.
     */
    ProgressCanceledListener mListener;
    /**
     * Status of the most recent write step. It is kept between calls and read by get_writeStatus
     * and onActivityResult; until a write sets it, onActivityResult sees a non-OK value and
     * returns false.
     */
    stndefwritestatus _writeStatus = stndefwritestatus.WRITE_STATUS_ERR_IO;
    /**
     * A single password dialog created in the constructor; while it is added, writeTag and
     * updateTag do not touch the tag.
     */
    private PasswordDialogFragment pwdDialogFragment;
    /**
     * Intent built by the last password callback and reused by writeTagWithPwd; it is null until
     * one of those callbacks runs.
     */
    private Intent resultIntent;
    /**
     * Text from the last writeTag call, rebuilt into a message for the password retry.
     */
    private String text;

    /**
     * The parent activity must implement this; both this class and NfcReaderM24SR call it when the
     * user backs out of a progress dialog.
     */
    public interface ProgressCanceledListener{
        void onProgressCanceledListener();
    }


    /**
     * Casts the activity up front, so a wrong activity fails at construction and not at the first
     * back press.
     */
    public NfcWriterM24SR (Activity parentActivity, Handler updateBarHandler) {
        this.parentActivity = parentActivity;
        this.updateBarHandler = updateBarHandler;

        try {
            this.mListener = (ProgressCanceledListener) parentActivity;
        } catch (ClassCastException e) {
            throw new ClassCastException(this.parentActivity.toString()
                    + " must implement ProgressCanceledListener");
        }

        // Instantiate all the dialog box
        pwdDialogFragment = PasswordDialogFragment.newInstance(parentActivity.getString(R.string.pw_title),this.parentActivity.getString(R.string.pw_writemsg),this.parentActivity.getString(R.string.pw_button_ok),this.parentActivity.getString(R.string.pw_button_cancel)) ;

    }

    /**
     * Check that the current Tag can be connected.
     */

    private boolean pingTag() {
    	// Prefers IsoDep; if the tag has no IsoDep it tries Ndef, and if there is no Ndef either,
    	// NdefFormatable. The result is false when no such technology exists, when connect throws
    	// IOException, or when isConnected reports false. After a connect that returns, every
    	// branch closes again.
    	boolean bret = true;

        String LOG_TAG = this.getClass().getName() + ".pingTag";
        // Not checked for null here; both callers only call pingTag after their own null check,
        // which && short-circuits.
        NFCTag mTag = ((NFCApplication)this.parentActivity.getApplication()).getCurrentTag();
        Ndef mNdef = Ndef.get(mTag.getTag());
        IsoDep mIsoDep = IsoDep.get(mTag.getTag());

        // IsoDep is chosen whenever the tag offers it, even if Ndef is also available.
        if (mIsoDep != null) {
            // IsoDep support
            try {
                mIsoDep.connect();
                if (mIsoDep.isConnected()) {
                        mIsoDep.close();
                } else {
                        bret = false;
                        mIsoDep.close();
                }
            } catch (IOException e) {
            	Log.d(LOG_TAG, "IOException while Tag Ping !");
            	bret = false;
            }
        }
        else {
        	 // NDEF support
            if (mNdef == null) {
            	// A tag without Ndef can still be NDEF-formatable; this only checks that it
            	// connects and does not format it.
            	NdefFormatable mNdefFormatable = NdefFormatable.get(mTag.getTag());
            	if (mNdefFormatable != null) {
					try {
            			mNdefFormatable.connect();

            			if (mNdefFormatable.isConnected()) {
            				mNdefFormatable.close();
            			}
            			else {
            						bret = false;
            						mNdefFormatable.close();
            			}
					} catch (IOException e) {
        				Log.d(LOG_TAG, "IOException while Tag Ping !");
        				bret = false;
					}
            	}
            	else bret = false;
            }
            else {
            	try {
            		// Connect to the tag to check it is reachable
            		mNdef.connect();

            		if (mNdef.isConnected()) {
            				mNdef.close();
            		}
            		else {
            					bret = false;
            					mNdef.close();
            		}
            	} catch (IOException e) {
            		Log.d(LOG_TAG, "IOException while Tag Ping !");
            		bret = false;
            	}
            }
        }
    	return bret;
    }

    public stndefwritestatus get_writeStatus(){
        return _writeStatus;
    }

    /**
     * Writes in four steps: a write-in-progress marker, then the access bytes, then the message,
     * then a write-ended marker. Each step after the second runs only if the step before it
     * returned WRITE_STATUS_OK. The second step runs after any first-step status except
     * PASSWORD_REQUIRED. Only a final WRITE_STATUS_OK returns true. This method never opens the
     * password dialog.
     */
    public boolean updateTag(byte[] accessCapabilityByte,int sizeAcsByte, byte[] message, int messageSize) {

        boolean bret = true;
        String resultMessage = null;
        String LOG_TAG = this.getClass().getName() + ".writeTag";

        NFCTag mTag = ((NFCApplication)this.parentActivity.getApplication()).getCurrentTag();

        // A missing tag or a failed ping shows the "tap the tag" spinner and returns false.
        if (mTag != null && pingTag()){

            // While the password dialog is attached, returns false without any write or dialog.
            if (!pwdDialogFragment.isAdded()) {
                String resultAction = parentActivity.getString(R.string.ndef_write_error);

                Log.d(LOG_TAG, "write NDEF message to current tag");

                // Update the Progress bar

                showProgressDialog(parentActivity.getString(R.string.nfc_act_tag_writing), false);

                // Size used for the control bytes written before and after the update
                int controlSize = messageSize - 1;

                // controlSize is messageSize minus one; for a 20-byte message both one-byte marker
                // writes are given size 19.
                byte[] tabAcsByte = new byte[]{NDEFLovatoMessage.BP_WRITE_IN_PROGRESS};
                _writeStatus = mTag.updateNDEFMessage(tabAcsByte ,controlSize);
                // If the first marker needs a password, the other three steps are skipped and the
                // status stays PASSWORD_REQUIRED.
                if (_writeStatus != stndefwritestatus.WRITE_STATUS_ERR_PASSWORD_REQUIRED) {

                	_writeStatus = mTag.updateNDEFMessage(accessCapabilityByte ,sizeAcsByte);

                    if (_writeStatus == stndefwritestatus.WRITE_STATUS_OK) {

                        _writeStatus = mTag.updateNDEFMessage(message ,messageSize);

                    }
                    if (_writeStatus == stndefwritestatus.WRITE_STATUS_OK) {
                        tabAcsByte = new byte[]{NDEFLovatoMessage.BP_WRITE_ENDED};
                        _writeStatus = mTag.updateNDEFMessage(tabAcsByte,controlSize);
                    }
                }


                // Posted after the show above, so it dismisses the bar this call opened before any
                // result is mapped.
                closeProgressDialog();

                // Strings are chosen here only for the log line. WRITE_STATUS_ONGOING gets a
                // success title but still makes the method return false.
                switch (_writeStatus) {
                    case WRITE_STATUS_OK:
                        resultAction = parentActivity.getString(R.string.ndef_write_success);
                        resultMessage = parentActivity.getString(R.string.ndef_simple_msg_write_ok);
                        break;
                    case WRITE_STATUS_ERR_PASSWORD_REQUIRED:
                        resultAction = parentActivity.getString(R.string.ndef_write_LockReq);
                        resultMessage = parentActivity.getString(R.string.ndef_simple_msg_write_locked);
                        bret = false; // need to enter the password
                        break;

                    case WRITE_STATUS_ONGOING:
                        resultAction = parentActivity.getString(R.string.ndef_write_success);
                        resultMessage = parentActivity.getString(R.string.ndef_simple_msg_write_ongoing);
                        bret = false;
                        break;
                    case WRITE_STATUS_ERR_TAG_LOST:
                        resultMessage = parentActivity.getString(R.string.ndef_simple_msg_write_err_tag_lost);
                        bret = false;
                        break;
                    case WRITE_STATUS_ERR_IO:
                        resultMessage = parentActivity.getString(R.string.ndef_simple_msg_write_err_io);
                        bret = false;
                        break;
                    case WRITE_STATUS_ERR_MALFORMED_STRUCTURE:
                        resultMessage = parentActivity.getString(R.string.ndef_simple_msg_write_err_bad_msg);
                        bret = false;
                        break;
                    case WRITE_STATUS_ERR_READ_ONLY_TAG:
                        resultMessage = parentActivity.getString(R.string.ndef_simple_msg_write_err_ro_tag);
                        bret = false;
                        break;
                    case WRITE_STATUS_ERR_NOT_SUPPORTED:
                        resultMessage = parentActivity.getString(R.string.ndef_simple_msg_write_err_not_supported);
                        bret = false;
                        break;
                    default:
                        resultMessage = parentActivity.getString(R.string.ndef_simple_msg_write_cancel);
                        bret = false;
                        break;

                }

                Log.d(LOG_TAG, resultAction + ": " + resultMessage);
                
            } else {
                bret = false;
            }

        }else
        {
            Log.d(LOG_TAG,"TAG is null");
            // The spinner stays up until a later showProgressDialog replaces it or
            // closeProgressDialog removes it.
            showProgressDialog(parentActivity.getString(R.string.nfc_act_tag_wait_for_tapping),true);
            bret = false;
        }

        return bret;
    }

    /**
     * Returns nothing; the outcome is shown in an alert and can be read from get_writeStatus. The
     * text is stored first so a later password retry can rebuild the same message.
     */
    public void writeTag(String messageStr) {
        String resultAction = parentActivity.getString(R.string.ndef_write_error);
        String resultMessage = null;
        String LOG_TAG = this.getClass().getName() + ".writeTag";

        text = messageStr;
        NDEFLovatoMessage aMessage = new NDEFLovatoMessage();
        aMessage.setText(text);

        NFCTag mTag = ((NFCApplication)this.parentActivity.getApplication()).getCurrentTag();

        if (mTag != null && pingTag()){

            // While the password dialog is attached, nothing is written or shown.
            if (mTag != null && !pwdDialogFragment.isAdded()) {
                Log.d(LOG_TAG, "write NDEF message to current tag");

                // Update the Progress bar

                showProgressDialog(parentActivity.getString(R.string.nfc_act_tag_writing), false);

                _writeStatus = mTag.writeNDEFMessage(aMessage);

                // The tag is locked: the password dialog opens, and its callbacks continue through
                // onActivityResult.
                if (_writeStatus == stndefwritestatus.WRITE_STATUS_ERR_PASSWORD_REQUIRED) {

                    pwdDialogFragment.show(parentActivity.getFragmentManager(), "dialog");

                }

                // Posted like the show, so it closes the dialog that this write showed.
                closeProgressDialog();

                // Every status, including PASSWORD_REQUIRED, ends in an alert. In that case the
                // alert opens alongside the password dialog.
                switch (_writeStatus) {
                    case WRITE_STATUS_OK:
                        resultAction = parentActivity.getString(R.string.ndef_write_success);
                        resultMessage = parentActivity.getString(R.string.ndef_simple_msg_write_ok);
                        break;
                    case WRITE_STATUS_ERR_PASSWORD_REQUIRED:
                        resultAction = parentActivity.getString(R.string.ndef_write_LockReq);
                        resultMessage = parentActivity.getString(R.string.ndef_simple_msg_write_locked);
                        break;

                    case WRITE_STATUS_ONGOING:
                        resultAction = parentActivity.getString(R.string.ndef_write_success);
                        resultMessage = parentActivity.getString(R.string.ndef_simple_msg_write_ongoing);
                        break;
                    case WRITE_STATUS_ERR_TAG_LOST:
                        resultMessage = parentActivity.getString(R.string.ndef_simple_msg_write_err_tag_lost);
                        break;
                    case WRITE_STATUS_ERR_IO:
                        resultMessage = parentActivity.getString(R.string.ndef_simple_msg_write_err_io);
                        break;
                    case WRITE_STATUS_ERR_MALFORMED_STRUCTURE:
                        resultMessage = parentActivity.getString(R.string.ndef_simple_msg_write_err_bad_msg);
                        break;
                    case WRITE_STATUS_ERR_READ_ONLY_TAG:
                        resultMessage = parentActivity.getString(R.string.ndef_simple_msg_write_err_ro_tag);
                        break;
                    case WRITE_STATUS_ERR_NOT_SUPPORTED:
                        resultMessage = parentActivity.getString(R.string.ndef_simple_msg_write_err_not_supported);
                        break;
                    default:
                        resultMessage = parentActivity.getString(R.string.ndef_simple_msg_write_cancel);
                        break;

                }

                // inform the user with the tag !
                showInformDialog(resultAction,resultMessage);

            }

        }else
        {
            Log.d(LOG_TAG,"TAG is null");
            showProgressDialog(parentActivity.getString(R.string.nfc_act_tag_wait_for_tapping),true);
        }

    }

    /** Called when the user confirms the password dialog */
    @Override
    public boolean onDiagPasswordPositiveClick(int requestCode, int resultCode, Intent data) {
        // The password is kept in resultIntent so writeTagWithPwd can retry later with the same
        // password.
        resultIntent = new Intent();
        resultIntent.putExtra("PasswordState", true);
        resultIntent.putExtra("password", data.getStringExtra("password"));
        //On affiche une popup d'attente !
        showProgressDialog(parentActivity.getString(R.string.nfc_act_tag_wait_for_tapping),true);

        // True only if the locked write leaves _writeStatus at WRITE_STATUS_OK.
        return onActivityResult(DIALOG_FRAGMENT_WRITE, RESULT_OK, resultIntent);
    }

    /**
     * Needs a password callback to have run first, because onActivityResult reads its extras from
     * the stored intent.
     */
    public void writeTagWithPwd() {

        onActivityResult(DIALOG_FRAGMENT_WRITE, RESULT_OK, resultIntent);

    }

    @Override
    public void onDiagPasswordNegativeClick(int requestCode, int resultCode, Intent data) {

        // A false PasswordState makes onActivityResult skip the write, so no alert is shown.
        resultIntent = new Intent();
        resultIntent.putExtra("PasswordState", false);

        onActivityResult(DIALOG_FRAGMENT_WRITE, RESULT_OK, resultIntent);
    }
    
    /**
     * Needs a current tag that passes pingTag. With the write request code, RESULT_OK and a true
     * PasswordState, it writes the locked message and shows the result. It returns whether
     * _writeStatus is WRITE_STATUS_OK, including a status left by an earlier call when no write
     * happens here.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {

        String resultAction = parentActivity.getString(R.string.ndef_write_error);
        String resultMessage = null;
        NFCTag mTag = ((NFCApplication)this.parentActivity.getApplication()).getCurrentTag();

        if(mTag != null && pingTag()){
            if (requestCode == DIALOG_FRAGMENT_WRITE ) {
                if (resultCode == RESULT_OK) {

                    if (data.getBooleanExtra("PasswordState",false)) {

                        Log.d("DIALOG DEBUG", "Password received");
                        NDEFLovatoMessage aMessage = new NDEFLovatoMessage();
                        aMessage.setText(text);


                        // Rebuilt from the stored text, so the retry writes what the writeTag call
                        // that hit the lock tried to write.
                        _writeStatus = NFCApplication.getApplication().getCurrentTag().writeLockedNDEFMessage(aMessage, data.getStringExtra("password"));

                        switch (_writeStatus) {
                            case WRITE_STATUS_OK:
                                resultAction = parentActivity.getString(R.string.ndef_write_success);
                                resultMessage = parentActivity.getString(R.string.ndef_simple_msg_write_ok);
                                break;
                            case WRITE_STATUS_ERR_PASSWORD_REQUIRED:
                                resultAction = parentActivity.getString(R.string.ndef_write_LockReq);
                                resultMessage = parentActivity.getString(R.string.ndef_simple_msg_write_locked);
                                break;

                            case WRITE_STATUS_ONGOING:
                                resultAction = parentActivity.getString(R.string.ndef_write_success);
                                resultMessage = parentActivity.getString(R.string.ndef_simple_msg_write_ongoing);
                                break;
                            case WRITE_STATUS_ERR_TAG_LOST:
                                resultMessage = parentActivity.getString(R.string.ndef_simple_msg_write_err_tag_lost);
                                break;
                            case WRITE_STATUS_ERR_IO:
                                resultMessage = parentActivity.getString(R.string.ndef_simple_msg_write_err_io);
                                break;
                            case WRITE_STATUS_ERR_MALFORMED_STRUCTURE:
                                resultMessage = parentActivity.getString(R.string.ndef_simple_msg_write_err_bad_msg);
                                break;
                            case WRITE_STATUS_ERR_READ_ONLY_TAG:
                                resultMessage = parentActivity.getString(R.string.ndef_simple_msg_write_err_ro_tag);
                                break;
                            case WRITE_STATUS_ERR_NOT_SUPPORTED:
                                resultMessage = parentActivity.getString(R.string.ndef_simple_msg_write_err_not_supported);
                                break;
                            default:
                                resultMessage = parentActivity.getString(R.string.ndef_simple_msg_write_cancel);
                                break;

                        }

                        // Closes the waiting spinner opened by onDiagPasswordPositiveClick, but
                        // only on this path.
                        closeProgressDialog();
                        showInformDialog(resultAction,resultMessage);

                    }

                }

            }
            if (_writeStatus == stndefwritestatus.WRITE_STATUS_OK) {
                return true;
            }
        }
        return false;
    }

        /**
         * Dismisses any current dialog first, so _dialog holds at most one progress dialog.
         * Indeterminate mode uses a spinner. Otherwise a horizontal bar from 0 to 100 takes
         * percentages from setPDialogProgress.
         */
        public void showProgressDialog(final String title, final boolean indetermined) {
            updateBarHandler.post(new Runnable() {
                public void run() {
                    if (_dialog != null) {
                        _dialog.dismiss();
                        _dialog = null;
                    }

                    _dialog = new ProgressDialog(parentActivity) {
                        @Override
                        public void onBackPressed() {
                            // cancel writing operation
                            Log.d(getClass().getSimpleName(), "write parameters canceled");
                            // Backing out notifies the activity and clears _dialog before the
                            // default back handling runs.
                            mListener.onProgressCanceledListener();
                            // The dialog is cleared here, so a later closeProgressDialog finds it
                            // null and has nothing to close.
                            _dialog.dismiss();
                            _dialog = null;

                            super.onBackPressed();
                        }


                        };

                        _dialog.setTitle(R.string.dsp_title);
                        _dialog.setMessage(title);
                        _dialog.setIndeterminate(indetermined);

                        if (indetermined)
                            _dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        else {
                            _dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            _dialog.setProgress(0);
                            _dialog.setMax(100);
                        }

                        _dialog.show();

                }
            });
        }


        /**
         * Expects a value from 0 to 100 and a dialog already shown when the posted Runnable runs.
         */
        public void setPDialogProgress(final int progress) {

            updateBarHandler.post(new Runnable() {
                public void run() {
                    _dialog.setProgress(progress);
                }
            });
        }

        /**
         * Posted after any pending show, so it closes the dialog that show created; clearing
         * _dialog keeps a second close from doing anything.
         */
        public void closeProgressDialog() {

            updateBarHandler.post(new Runnable() {
                public void run() {
                    if (_dialog != null) {
                        _dialog.dismiss();
                        _dialog = null;
                    }
                }
            });
        }

    /**
     * Copies the arguments to final locals for the posted Runnable, which builds the alert on the
     * handler's thread; the OK button only dismisses it.
     */
    public void showInformDialog(String titleMsg,String resultMsg) {

        final String resultMessage = resultMsg;
        final String resultAction = titleMsg;

        updateBarHandler.post(new Runnable() {
            public void run() {
                // Inform user about the result
                AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
                builder.setMessage(resultMessage)
                        .setTitle(resultAction);

                builder.setPositiveButton(R.string.dpc_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }

                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }


}
