package com.sydelia.farmersmarket.ui.vendor;

import android.app.DialogFragment;

public class NoticeDialogFragment extends DialogFragment {
    public interface NoticeDialogListener {
        public void onDialogPositiveClick(DialogFragment dialog);
        public void onDialogNegativeClick(DialogFragment dialog);
    }
}
