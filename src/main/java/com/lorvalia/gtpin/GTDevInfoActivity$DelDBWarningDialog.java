package com.lorvalia.gtpin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import unnamed.DeleteDbConfirmListener;
import unnamed.DeleteDbCancelListener;

/**
 * Confirmation dialog shown before the card reset. Positive and negative buttons go to separate
 * listeners.
 */
public class GTDevInfoActivity$DelDBWarningDialog extends DialogFragment {
    public SEFileAccess fileAccess;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        String text_CardWillBeReset=getString(R.string.text_cardresetinfo);
        String detailedreason=String.format(getString(R.string.text_delxmldbdetail),getString(R.string.app_name));

        // Builds on the most recently created activity held in the static field, not on the
        // fragment's host.
        GTDevInfoActivity activity=GTDevInfoActivity.getGTDevInfoActivity();
        return new AlertDialog.Builder(activity)
                .setTitle(text_CardWillBeReset)
                .setMessage(detailedreason)
                .setPositiveButton(R.string.text_ok,
                        new DeleteDbConfirmListener(GTDevInfoActivity$DelDBWarningDialog.this))
                .setNegativeButton(R.string.text_cancel,
                        new DeleteDbCancelListener(GTDevInfoActivity$DelDBWarningDialog.this))
                .create();
    }
}
