/*
 * Hosts the change-PIN and unlock-PIN dialogs. onCreate records this activity, the mode from
 * KEY_MODE, the GTCore singleton and the support FragmentManager in static fields, then shows a
 * ChangeUnlockPinDialog. The dialogs read that state through the static getters, so onCreate must
 * have run before either dialog builds its view. ChangeUnlockPinDialog collects the old, new and
 * confirm PINs, and FinalDialog shows the outcome selected by a result code.
 */
package com.lorvalia.gtpin;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.garletra.android.utils.Logger;
import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import unnamed.PinChangeClickListener;
import unnamed.UnlockDialogClickListener;
import unnamed.FinalDialogDismissListener;

/**
 * This is the activity for in app to set PUK/new user PIN
 */


public class PukUnlockUserPINActivity extends FragmentActivity {

    public static final String TAG = PukUnlockUserPINActivity.class.getSimpleName();
    public static final int MODE_CHANGE_PIN = 1001;
    public static final int MODE_UNLOCK_PIN = 1002;
    public static final String KEY_MODE = "KEY_MODE";
    public static final String KEY_NEWPIN = "KEY_NEWPIN";
    /**
     * These static fields hold the values of the most recently created activity, and each new
     * onCreate overwrites them.
     */
    private static PukUnlockUserPINActivity instance;
    private static int mode;		//MODE_CHANGE_PIN by default
    private static GTCore core;
    private static FragmentManager fragmentManager;

    public static PukUnlockUserPINActivity getInstance() {
        return instance;
    }

    public static int getMode() {
        return mode;
    }

    public static GTCore getCore() {
        return core;
    }

    public static FragmentManager getPukFragmentManager() {
        return fragmentManager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (GTCore.DEBUG_MODE) {
            Logger.d(TAG, "ChangePasswordActivity.onCreate()");
        }
        super.onCreate(savedInstanceState);
        // Starts as RESULT_CANCELED, so the activity reports cancellation unless another result is
        // set before it finishes.
        this.setResult(RESULT_CANCELED);
        instance = this;
        // Any value other than MODE_CHANGE_PIN, not only MODE_UNLOCK_PIN, gets the unlock title
        // and the PUK hint and message in the dialog.
        mode = getIntent().getIntExtra(KEY_MODE, MODE_CHANGE_PIN);
        core = GTCore.getInstance();
        setTitle((mode == MODE_CHANGE_PIN) ? instance.getString(R.string.changePw) : instance.getString(R.string.unlockPin));
        fragmentManager = getSupportFragmentManager();
        // A null message lets the dialog choose its default text by mode. A recreated activity
        // gets its dialogs back from the saved state.
        if (savedInstanceState == null) {
            ChangeUnlockPinDialog l_dlg = ChangeUnlockPinDialog.newInstance(null);
            l_dlg.show(fragmentManager, "");
        }


    }

    /**
     * main dialog, similar to ChangePinDialog
     */
    public static class ChangeUnlockPinDialog extends DialogFragment {
        private String message;
        private TextView messageView;
        private EditText oldPinEdit;
        private EditText newPinEdit;
        private EditText confirmPinEdit;
        private Button okButton;
        private Button cancelButton;
        /**
         * Stores msg under KEY_MSG and makes the dialog non-cancelable, so back or an outside
         * touch does not dismiss it.
         */
        public static ChangeUnlockPinDialog newInstance(String msg) {
            Bundle args = new Bundle();
            args.putString("KEY_MSG", msg);
            ChangeUnlockPinDialog frag = new ChangeUnlockPinDialog();
            frag.setArguments(args);
            frag.setCancelable(false);
            return frag;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Read from the arguments bundle, so the message is restored when the fragment is
            // recreated. It may be null, and onCreateDialog then replaces it with the mode
            // default.
            this.message = getArguments().getString("KEY_MSG");
        }

        /**
         * These static accessors take the dialog explicitly and expose its private fields. They
         * return null until onCreateDialog has run.
         */
        public static EditText getOldPinEdit(ChangeUnlockPinDialog instance) {
            return instance.oldPinEdit;
        }
        public static EditText getNewPinEdit(ChangeUnlockPinDialog instance) {
            return instance.newPinEdit;
        }
        public static EditText getConfirmPinEdit(ChangeUnlockPinDialog instance) {
            return instance.confirmPinEdit;
        }
        public static TextView getMessageView(ChangeUnlockPinDialog instance) {
            return instance.messageView;
        }
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Builds on the activity held in the static field, so
            // PukUnlockUserPINActivity.onCreate must have run. Inflating with a null root leaves
            // the view unattached until setView.
            LayoutInflater factory = LayoutInflater.from(PukUnlockUserPINActivity.getInstance());
            View view = factory.inflate(R.layout.change_puk_unlock_layout, null);
            messageView = (TextView)view.findViewById(R.id.puk_change_pin_info);
            oldPinEdit = (EditText)view.findViewById(R.id.puk_change_old_pin);
            newPinEdit = (EditText)view.findViewById(R.id.puk_change_new_pin);
            confirmPinEdit = (EditText)view.findViewById(R.id.puk_change_confirm_pin);
            okButton = (Button)view.findViewById(R.id.puk_change_ok_btn);
            cancelButton = (Button)view.findViewById(R.id.puk_change_cancel_btn);
            // outside change pin mode, the old PIN field gets the PUK hint and the default message
            String oldPinHint = "";
            // The mode default, which stays empty in change PIN mode.
            String defaultMessage = "";
            if(PukUnlockUserPINActivity.getMode() != PukUnlockUserPINActivity.MODE_CHANGE_PIN) {
                oldPinHint = PukUnlockUserPINActivity.getInstance().getString(R.string.puk_display_title);
                defaultMessage = PukUnlockUserPINActivity.getInstance().getString(R.string.puk_change_pin_info);
            }
            // An explicit message, even an empty one, is kept; only null is replaced by the
            // default.
            if(this.message == null)
                this.message = defaultMessage;
            messageView.setText(this.message);
            oldPinEdit.setHint(oldPinHint);
            okButton.setOnClickListener(new PinChangeClickListener(this));
            cancelButton.setOnClickListener(new UnlockDialogClickListener(this));
            // The AlertDialog has the custom view and no built-in buttons, so the layout's own OK
            // and Cancel buttons carry the listeners.
            return new AlertDialog.Builder(PukUnlockUserPINActivity.getInstance())
                    .setView(view)
                    .create();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Keeps the soft keyboard hidden when the dialog appears. getDialog is already set
            // here because a DialogFragment creates its dialog before onCreateView.
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            return super.onCreateView(inflater, container, savedInstanceState);
        }
    }

    /**
     * final result display dialog
     */
    public static class FinalDialog extends DialogFragment {
        /**
         * Result codes passed to newInstance; each one selects one message string in
         * onCreateDialog.
         */
        public static final int PIN_CHANGED = 1;
        public static final int PIN_UNLOCKED = 2;
        public static final int PIN_LOCKED = -1;
        public static final int PUK_LOCKED = -2;
        /**
         * The result code from this fragment's arguments, separate from the activity's static
         * mode.
         */
        private int mode;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.mode = getArguments().getInt(PukUnlockUserPINActivity.KEY_MODE);
        }

        public static FinalDialog newInstance(int mode) {
            Bundle args = new Bundle();
            args.putInt(PukUnlockUserPINActivity.KEY_MODE, mode);
            FinalDialog frag = new FinalDialog();
            frag.setArguments(args);
            frag.setCancelable(false);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Any code other than the four constants leaves the message empty. The checks are
            // separate ifs, but the constants differ, so at most one matches.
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

            // The single OK button is handled by a FinalDialogDismissListener built with this
            // dialog.
            return new AlertDialog.Builder(PukUnlockUserPINActivity.getInstance())
                    .setMessage(message)
                    .setPositiveButton(R.string.ok_label, new FinalDialogDismissListener(this))
                    .create();
        }

    }
}
