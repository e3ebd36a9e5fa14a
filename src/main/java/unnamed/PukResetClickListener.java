package unnamed;

import android.view.View;

import com.lorvalia.gtpin.PukDisplayActivity;
import com.lorvalia.gtpin.R;

public final class PukResetClickListener implements View.OnClickListener {
    final PukDisplayActivity activity;

    private PukResetClickListener(PukDisplayActivity pukDisplayActivity) {
        this.activity = pukDisplayActivity;
    }

    /**
     * The byte argument is ignored; this only delegates to the private constructor.
     */
    public PukResetClickListener(PukDisplayActivity pukDisplayActivity, byte b) {
        this(pukDisplayActivity);
    }

    @Override
    public final void onClick(View view) {
        this.activity.getApplication().getSystemService("vibrator");
        // 131072 = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
        this.activity.getWindow().setFlags(131072, 131072);
        PukDisplayActivity.getStatusView(this.activity).setText(this.activity.getString(R.string.pukTransactionConfirmed));
        PukDisplayActivity.getMessageView(this.activity).setText(this.activity.pin);
        // 8 is View.GONE. The PIN view and OK button are removed from the layout once the
        // confirmation is shown.
        PukDisplayActivity.getPinView(this.activity).setVisibility(8);
        PukDisplayActivity.getOkButton(this.activity).setVisibility(8);
    }
}
