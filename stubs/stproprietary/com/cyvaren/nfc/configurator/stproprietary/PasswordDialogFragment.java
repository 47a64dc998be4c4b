// Stands in for ST's NFC library: the dialog that asks a tag password.
package com.cyvaren.nfc.configurator.stproprietary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

public class PasswordDialogFragment extends DialogFragment {

    /**
     * The hosting activity gets the typed password as the "password" extra.
     */
    public interface NoticeDialogListener {
        boolean onDiagPasswordPositiveClick(int requestCode, int resultCode, Intent data);

        void onDiagPasswordNegativeClick(int requestCode, int resultCode, Intent data);
    }

    public static PasswordDialogFragment newInstance(String title, String message, String okLabel, String cancelLabel) {
        PasswordDialogFragment fragment = new PasswordDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("okLabel", okLabel);
        args.putString("cancelLabel", cancelLabel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final NoticeDialogListener listener = (NoticeDialogListener) getActivity();
        final EditText password = new EditText(getActivity());
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setMessage(getArguments().getString("message"))
                .setView(password)
                .setPositiveButton(getArguments().getString("okLabel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent data = new Intent();
                        data.putExtra("password", password.getText().toString());
                        listener.onDiagPasswordPositiveClick(0, Activity.RESULT_OK, data);
                    }
                })
                .setNegativeButton(getArguments().getString("cancelLabel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onDiagPasswordNegativeClick(0, Activity.RESULT_CANCELED, new Intent());
                    }
                })
                .create();
    }
}
