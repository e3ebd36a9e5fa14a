/*
 * Negative-button handler of the delete-data warning dialog: it re-enables the delete menu entry
 * on the current device-info activity and shows a short toast saying the delete was cancelled.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.Toast;

import com.lorvalia.gtpin.GTDevInfoActivity;
import com.lorvalia.gtpin.GTDevInfoActivity.DelDBWarningDialog;

public final class DeleteDbCancelListener implements android.content.DialogInterface.OnClickListener {
    final DelDBWarningDialog dialog;

    public DeleteDbCancelListener(DelDBWarningDialog dialog) {
        this.dialog = dialog;
    }

    public final void onClick(DialogInterface dialogInterface, int which) {
		GTDevInfoActivity.getGTDevInfoActivity().mDeleteDBMenuEnabled = true;
		Toast.makeText(GTDevInfoActivity.getGTDevInfoActivity(), "Data delete cancelled !", Toast.LENGTH_SHORT).show();
    } 
}
