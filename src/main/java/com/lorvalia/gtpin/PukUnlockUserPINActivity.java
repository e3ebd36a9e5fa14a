package com.lorvalia.gtpin;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.garletra.android.utils.Logger;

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
     * All state is static and overwritten by each onCreate, so the dialogs always reach the latest
     * activity through these getters.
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
        // The result stays CANCELED unless something later sets another one.
        this.setResult(RESULT_CANCELED);
        // Set before the dialog is created, because the dialog inflates its layout through
        // getInstance().
        instance = this;
        // A missing extra means change mode. Any other value shows the unlock title.
        mode = getIntent().getIntExtra(KEY_MODE, MODE_CHANGE_PIN);
        core = GTCore.getInstance();
        setTitle((mode == MODE_CHANGE_PIN) ? instance.getString(R.string.changePw) : instance.getString(R.string.unlockPin));
        fragmentManager = getSupportFragmentManager();
        // A null message lets the dialog choose its default text by mode.
        PukUnlockUserPINActivity$ChangeUnlockPinDialog l_dlg = PukUnlockUserPINActivity$ChangeUnlockPinDialog.newInstance(null);
        l_dlg.show(fragmentManager, "");


    }
}
