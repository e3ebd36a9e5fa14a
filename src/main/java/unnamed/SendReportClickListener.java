/*
 * Button click listener that triggers sending a report from the device-info activity, writing a
 * debug log line first only when that activity is in debug mode.
 */
package unnamed;

import android.view.View;

import com.garletra.android.utils.Logger;
import com.lorvalia.gtpin.GTDevInfoActivity;

public final class SendReportClickListener implements android.view.View.OnClickListener {
    final GTDevInfoActivity activity;

    public SendReportClickListener(GTDevInfoActivity activity) {
        this.activity = activity;
    }

    public final void onClick(View view) {
        if (GTDevInfoActivity.isDebugMode(activity))
            Logger.d(GTDevInfoActivity.getTag(), "sendReport button clicked");
        GTDevInfoActivity.triggerSendReport(activity);
    }
}
