package com.lorvalia.gtpin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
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

/**
 * main dialog, similar to ChangePinDialog
 */
public class PukUnlockUserPINActivity$ChangeUnlockPinDialog extends DialogFragment {
    private String message;
    private TextView messageView;
    private EditText oldPinEdit;
    private EditText newPinEdit;
    private EditText confirmPinEdit;
    private Button okButton;
    private Button cancelButton;
    /**
     * msg may be null, and then onCreateDialog falls back to the text for the current mode.
     * Non-cancelable, so back and outside touches don't dismiss it; only the buttons do.
     */
    public static PukUnlockUserPINActivity$ChangeUnlockPinDialog newInstance(String msg) {
        Bundle args = new Bundle();
        args.putString("KEY_MSG", msg);
        PukUnlockUserPINActivity$ChangeUnlockPinDialog frag = new PukUnlockUserPINActivity$ChangeUnlockPinDialog();
        frag.setArguments(args);
        frag.setCancelable(false);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateDialog, so the argument message is set in time to be shown.
        this.message = getArguments().getString("KEY_MSG");
    }

    public static EditText getOldPinEdit(PukUnlockUserPINActivity$ChangeUnlockPinDialog instance) {
        return instance.oldPinEdit;
    }
    public static EditText getNewPinEdit(PukUnlockUserPINActivity$ChangeUnlockPinDialog instance) {
        return instance.newPinEdit;
    }
    public static EditText getConfirmPinEdit(PukUnlockUserPINActivity$ChangeUnlockPinDialog instance) {
        return instance.confirmPinEdit;
    }
    public static TextView getMessageView(PukUnlockUserPINActivity$ChangeUnlockPinDialog instance) {
        return instance.messageView;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses the activity's static instance, so PukUnlockUserPINActivity must have been created
        // before this dialog is shown.
        LayoutInflater factory = LayoutInflater.from(PukUnlockUserPINActivity.getInstance());
        View view = factory.inflate(R.layout.change_puk_unlock_layout, null);
        messageView = (TextView)view.findViewById(R.id.puk_change_pin_info);
        oldPinEdit = (EditText)view.findViewById(R.id.puk_change_old_pin);
        newPinEdit = (EditText)view.findViewById(R.id.puk_change_new_pin);
        confirmPinEdit = (EditText)view.findViewById(R.id.puk_change_confirm_pin);
        okButton = (Button)view.findViewById(R.id.puk_change_ok_btn);
        cancelButton = (Button)view.findViewById(R.id.puk_change_cancel_btn);
        // outside change pin mode, the old PIN field gets the PUK hint and the default message
        String temp0 = "";
        // This local shadows the field. It holds only the mode default, which stays empty in
        // change PIN mode.
        String message = "";
        if(PukUnlockUserPINActivity.getMode() != PukUnlockUserPINActivity.MODE_CHANGE_PIN) {
            temp0 = PukUnlockUserPINActivity.getInstance().getString(R.string.puk_display_title);
            message = PukUnlockUserPINActivity.getInstance().getString(R.string.puk_change_pin_info);
        }
        // A message passed to newInstance takes precedence over the mode default.
        if(this.message == null)
            this.message = message;
        messageView.setText(this.message);
        oldPinEdit.setHint(temp0);
        okButton.setOnClickListener(new PinChangeClickListener(this));
        cancelButton.setOnClickListener(new UnlockDialogClickListener(this));
        return new AlertDialog.Builder(PukUnlockUserPINActivity.getInstance())
                .setView(view)
                .create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // In a DialogFragment, onCreateDialog runs before onCreateView, so getDialog() is set
        // here. The keyboard starts hidden.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
