package com.lorvalia.gtpin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import unnamed.FinalDialogDismissListener;

/**
 * final result display dialog
 */
public class PukUnlockUserPINActivity$FinalDialog extends DialogFragment {
    /**
     * Positive codes report success and negative ones a lock. They travel in the arguments under
     * KEY_MODE.
     */
    public static final int PIN_CHANGED = 1;
    public static final int PIN_UNLOCKED = 2;
    public static final int PIN_LOCKED = -1;
    public static final int PUK_LOCKED = -2;
    private int mode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mode = getArguments().getInt(PukUnlockUserPINActivity.KEY_MODE);
    }

    public static PukUnlockUserPINActivity$FinalDialog newInstance(int mode) {
        Bundle args = new Bundle();
        args.putInt(PukUnlockUserPINActivity.KEY_MODE, mode);
        PukUnlockUserPINActivity$FinalDialog frag = new PukUnlockUserPINActivity$FinalDialog();
        frag.setArguments(args);
        // Non-cancelable, so the dialog closes only through the OK button's listener.
        frag.setCancelable(false);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A mode outside the four constants leaves the message empty.
        String message = "";
        if (mode == PIN_CHANGED) {
            message = PukUnlockUserPINActivity.getInstance().getString(R.string.puk_change_pin_updated);
        }

        if (mode == PIN_UNLOCKED) {
            message = PukUnlockUserPINActivity.getInstance().getString(R.string.puk_change_pin_unlocked);
        }

        if (mode == PIN_LOCKED) {
            message = PukUnlockUserPINActivity.getInstance().getString(R.string.puk_change_pin_locked_pin);
        }

        if (mode == PUK_LOCKED) {
            message = PukUnlockUserPINActivity.getInstance().getString(R.string.puk_change_pin_locked_puk);
        }

        return new AlertDialog.Builder(PukUnlockUserPINActivity.getInstance())
                .setMessage(message)
                .setPositiveButton(R.string.ok_label, new FinalDialogDismissListener(this))
                .create();
    }

}
