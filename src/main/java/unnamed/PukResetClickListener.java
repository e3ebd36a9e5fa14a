/*
 * Handles a click on the PUK display screen by switching it to its confirmed state: the status
 * line shows the confirmation string, the message line shows the activity's pin, and the PIN entry
 * and OK button are hidden.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.lorvalia.gtpin.PukDisplayActivity;
import com.lorvalia.gtpin.R;

public final class PukResetClickListener implements View.OnClickListener {
    final PukDisplayActivity activity;

    public PukResetClickListener(PukDisplayActivity pukDisplayActivity) {
        this.activity = pukDisplayActivity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // Setting FLAG_ALT_FOCUSABLE_IM on a focusable window keeps it from interacting with the
        // input method, so the soft keyboard stays away once entry is over.
        this.activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        PukDisplayActivity.getStatusView(this.activity).setText(this.activity.getString(R.string.pukTransactionConfirmed));
        PukDisplayActivity.getMessageView(this.activity).setText(this.activity.pin);
        // The PIN view and OK button are removed from the layout once the confirmation is shown.
        PukDisplayActivity.getPinView(this.activity).setVisibility(View.GONE);
        PukDisplayActivity.getOkButton(this.activity).setVisibility(View.GONE);
    }
}
