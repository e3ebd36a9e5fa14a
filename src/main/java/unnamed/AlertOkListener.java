/*
 * Click listener for the alert dialog's OK button: it logs the click and finishes the alert
 * activity, closing the screen whatever button index arrives in which.
 */
package unnamed;

import android.content.DialogInterface;

import com.garletra.android.utils.Logger;
import com.lorvalia.gtpin.AlertActivity;

public final class AlertOkListener implements android.content.DialogInterface.OnClickListener {
    final AlertActivity activity;

    public AlertOkListener(AlertActivity activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        Logger.v("devlog", "OK clicked !");
        activity.finish();
    }
}
