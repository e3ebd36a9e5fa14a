/*
 * Dialog cancel listener that logs the cancel at verbose level and then finishes the alert
 * activity it was built with, so cancelling the dialog also closes that screen.
 */
package unnamed;

import android.content.DialogInterface;

import com.garletra.android.utils.Logger;
import com.lorvalia.gtpin.AlertActivity;

public final class AlertCancelListener implements android.content.DialogInterface.OnCancelListener {
    final AlertActivity activity;

    public AlertCancelListener(AlertActivity activity) {
        this.activity = activity;
    }

    public final void onCancel(DialogInterface dialog) {
        Logger.v("devlog", "AlertActivity cancelled !");
        activity.finish();
    }
}
