package com.cyvaren.nfc.configurator.nfc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.cyvaren.nfc.configurator.R;
import com.cyvaren.nfc.configurator.stproprietary.NDEFSimplifiedMessage;
import com.cyvaren.nfc.configurator.stproprietary.NDEFSimplifiedMessageHandler;
import com.cyvaren.nfc.configurator.stproprietary.NDEFSimplifiedMessageType;
import com.cyvaren.nfc.configurator.stproprietary.NFCApplication;
import com.cyvaren.nfc.configurator.stproprietary.NFCTag;
import com.cyvaren.nfc.configurator.stproprietary.PasswordDialogFragment;
import com.cyvaren.nfc.configurator.stproprietary.stnfcndefhandler;

/**
 * Reads the current NDEF message from a tag, shows progress on the UI handler, and asks for a
 * password when the NDEF file is read-locked.
 */
public class NfcReaderM24SR implements PasswordDialogFragment.NoticeDialogListener {

    private String message;
    private ProgressDialog _dialog = null;
    private NDEFSimplifiedMessage ndefMessage;
    private String password;
    private Activity parentActivity;
    NfcWriterM24SR.ProgressCanceledListener mListener;  /* Notified when the user cancels the progress dialog */
    private Handler updateBarHandler;
    private PasswordDialogFragment pwdDialogFragment;

    public NfcReaderM24SR (Activity parentActivity, Handler updateBarHandler) {
        this.parentActivity = parentActivity;
        this.updateBarHandler = updateBarHandler;

        try {
            // The hosting activity must implement the writer's cancel listener; any other activity
            // fails here, when the reader is built.
            this.mListener = (NfcWriterM24SR.ProgressCanceledListener) parentActivity;
        } catch (ClassCastException e) {
            throw new ClassCastException(this.parentActivity.toString()
                    + " must implement ProgressCanceledListener");
        }

        // Instantiate all the dialog box
        pwdDialogFragment = PasswordDialogFragment.newInstance(parentActivity.getString(R.string.pw_title),this.parentActivity.getString(R.string.pw_readmsg),this.parentActivity.getString(R.string.pw_button_ok),this.parentActivity.getString(R.string.pw_button_cancel)) ;
        
    }
    
    /**
     *
     * Read TLV blocks.
     *   
     * @param tag   instance of the NFC Tag obj.
     * @return      The text from the recovery.
     */

    public String onTagChanged(NFCTag tag, boolean bstatusBar) {
        return onTagChanged(tag,bstatusBar,false);
    }

    /**
     * Clears the last result first, so a null tag, a failed read or an unrecognised message always
     * leaves message and ndefMessage null.
     */
    public String onTagChanged(NFCTag tag, boolean bstatusBar, boolean bCanceled) {

        message = null;
        ndefMessage = null;

        if (tag != null) {

            try {// Parsing the received tag may raise an ArrayIndexOutOfBoundsException
	            // With bstatusBar false no read is sent; the handlers parsed by an earlier read
	            // are used as they stand, which is how readTagWithPwd reuses its locked read.
	            if(bstatusBar){
			            if (!bCanceled) {
				            showProgressDialog(parentActivity.getString(R.string.nfc_act_tag_reading),false);
			            }
			            /* Read Tag (mean the NDEF message)*/
			            if (!tag.readTagType4A(bCanceled)) {
				            // The close is posted through the handler, so the dialog goes away
				            // after this return, not before it.
				            closeProgressDialog();
				            return null;
			            }
		            	closeProgressDialog();
	            }

                stnfcndefhandler ndefHandler = tag.getNDEFHandler(tag.getCurrentValideTLVBlokID());
                
                NDEFSimplifiedMessageHandler ndefSimplifiedHandler = tag.getNDEFSimplifiedHandler(tag.getCurrentValideTLVBlokID());

                NDEFSimplifiedMessage ndefSimplifiedMessage;
                if (ndefSimplifiedHandler != null)
                	ndefSimplifiedMessage = tag.getNDEFSimplifiedHandler(tag.getCurrentValideTLVBlokID()).getNDEFSimplifiedMessage();
                else
                	ndefSimplifiedMessage=null;

                // A missing handler or message is taken as a possible read lock; the password
                // dialog is then the only way forward and null is returned.
                if (ndefHandler == null || ndefSimplifiedHandler==null || ndefSimplifiedMessage==null) {

                    // Check to see if Locked flag set!
                    if (tag.getCCHandler() != null) {
                        if (tag.getCCHandler().isNDEFLOCKRead(tag.getCurrentValideTLVBlokID())) {
                            // Play with the LOCK insert the password.
                        	if (!pwdDialogFragment.isAdded()) pwdDialogFragment.show(parentActivity.getFragmentManager(), "dialog");
                        }
                    }

                }
                else {
                	// Only Lovato-typed messages give text; any other type returns null and leaves
                	// ndefMessage null.
                	if (ndefSimplifiedMessage.getType() == NDEFSimplifiedMessageType.NDEF_SIMPLE_MSG_TYPE_LOVATO) {
						// recover the text of the Lovato message
						message =  ((NDEFLovatoMessage)ndefSimplifiedMessage).getText();
						ndefMessage = ndefSimplifiedMessage;

					}
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                // A truncated or malformed tag is treated like an empty read rather than a crash.
                return null;
            }
        }

        return message;
    }

    /**
     *
     * Read an LOCKed NDEF File using the password known.
     *
     * @return      The text read from the tag, or null.
     */
    public String readTagWithPwd() {
        String message = null;
        NFCTag myFirstTag = NFCApplication.getApplication().getCurrentTag();

        // Send password
        int status = myFirstTag.readLockedNDEFFile(password);
        // Status 1 is the only value taken as a good locked read; the parse then reuses the
        // handlers filled by that read, with no second read.
        if (status == 1) message = onTagChanged(myFirstTag,false);

        // kill dialg in error case or if successfully reading message
        if ( (message!=null) || myFirstTag.getSTTagHandler().getError().isPasswordError()) {
            // Posted like the show, so it closes the wait dialog that the password confirm showed.
            closeProgressDialog();
        }

        return message;
    }

    /**
     * Set progress bar while recovering data into tag/device
     *
     * @param title    Title of the dialog box (mean what to do).
     * @param indetermined Boolean informaton.
     */


    public void showProgressDialog(final String title, final boolean indetermined) {
        // All dialog work is posted to updateBarHandler so callers on any thread can drive the UI.
        updateBarHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only one dialog is kept; an old one is dismissed before the new one replaces it.
                if (_dialog != null) {
                    _dialog.dismiss();
                    _dialog = null;
                }

                _dialog = new ProgressDialog(parentActivity) {
                    @Override
                    public void onBackPressed() {
                        // cancel reading operation
                        mListener.onProgressCanceledListener();

                        super.onBackPressed();
                    }
                };
                _dialog.setTitle(R.string.drp_title);
                _dialog.setMessage(title);
                _dialog.setIndeterminate(indetermined);
                
                if (indetermined)
                	_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                else { 
                	// The determinate bar runs 0..100, so setPDialogProgress expects a percentage.
                	_dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                	_dialog.setProgress(0);
                	_dialog.setMax(100);
                }
                	
                _dialog.show();
            }
        });
    }



    public void setPDialogProgress(final int progress) {

        updateBarHandler.post(new Runnable() {
            @Override
            public void run() {
                if (_dialog != null) 
                	_dialog.setProgress(progress);

                Log.d(getClass().getName(), "Read progress: " + progress + "%");
            }
        });
    }

    public void closeProgressDialog() {

        updateBarHandler.post(new Runnable() {
            @Override
            public void run() {
                if (_dialog != null) {
                    if (_dialog.isShowing()) {
                        _dialog.dismiss();
                    }
                    _dialog = null;
                }
            }
        });
    }

    @Override
    public boolean onDiagPasswordPositiveClick(int requestCode, int resultCode, Intent data) {
        Log.d("DIALOG DEBUG", "Password received");
        password = data.getStringExtra("password");


        //On affiche une popup d'attente !
        showProgressDialog(parentActivity.getString(R.string.nfc_act_tag_wait_for_tapping),true);

        // True only when the locked read gave text; a wrong password closes the wait dialog too.
        return (readTagWithPwd()!=null);
    }

    @Override
    public void onDiagPasswordNegativeClick(int requestCode, int resultCode, Intent data) {
        // The dialog was skipped: nothing to do.
    }

    public String getMessage() {
        return message;
    }

    public NDEFSimplifiedMessage getNdefMessage() {
        return ndefMessage;
    }
}
