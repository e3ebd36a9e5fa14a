/*
 * Closes the unlock-PIN change dialog and finishes the PukUnlockUserPINActivity instance held
 * statically by that class.
 */
package unnamed;

import android.view.View;

import com.lorvalia.gtpin.PukUnlockUserPINActivity;
import com.lorvalia.gtpin.PukUnlockUserPINActivity.ChangeUnlockPinDialog;

public final class UnlockDialogClickListener implements View.OnClickListener {
    final ChangeUnlockPinDialog dialog;

    public UnlockDialogClickListener(ChangeUnlockPinDialog changeUnlockPinDialog) {
        this.dialog = changeUnlockPinDialog;
    }

    @Override
    public final void onClick(View view) {
        // The dialog is dismissed before the activity is finished.
        this.dialog.dismiss();
        PukUnlockUserPINActivity.getInstance().finish();
    }
}
