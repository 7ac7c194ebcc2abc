/*
 * Builds an email-verification AlertDialog with an OK button and a resend-email button. Each click
 * is forwarded, with this fragment, to the host activity cast to NoticeDialogListener.
 */
package com.sydelia.farmersmarket.ui.vendor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.sydelia.farmersmarket.R;

/**
 * Tells the vendor to verify the email. OK and resend go to the host activity, which must be a
 * NoticeDialogListener.
 */
public class NoticeDialogFragment extends DialogFragment {
    /**
     * Implemented by the host activity: positive is OK and negative is resend email.
     */
    public interface NoticeDialogListener {
        public void onDialogPositiveClick(DialogFragment dialog);
        public void onDialogNegativeClick(DialogFragment dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast happens when the dialog is built. A host that does not implement the interface
        // fails with ClassCastException at once, not on a later click.
        final NoticeDialogListener listener = (NoticeDialogListener) getActivity();
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.email_verification_title_label)
                .setMessage(R.string.email_verification_text)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onDialogPositiveClick(NoticeDialogFragment.this);
                    }
                })
                .setNegativeButton(R.string.resend_email_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onDialogNegativeClick(NoticeDialogFragment.this);
                    }
                })
                .create();
    }
}
