/*
 * Confirm-button handler of the delete-data warning dialog that removes the FIDO database file
 * from the secure element, stops the core service, disables the delete menu entry, refreshes the
 * status display and closes the app. The file handle it opens is stored in the dialog's fileAccess
 * field. An IOException from the try block shows a short toast and logs the error, and every step
 * after the failing one is skipped.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.Toast;

import com.garletra.android.utils.Logger;
import com.lorvalia.gtpin.GTActivity;
import com.lorvalia.gtpin.GTCore;
import com.lorvalia.gtpin.GTDevInfoActivity;
import com.lorvalia.gtpin.GTDevInfoActivity.DelDBWarningDialog;
import com.lorvalia.gtpin.GTFIDOApp;
import com.lorvalia.gtpin.SEFileAccess;

import java.io.IOException;

public final class DeleteDbConfirmListener implements android.content.DialogInterface.OnClickListener {
    final DelDBWarningDialog dialog;

    public DeleteDbConfirmListener(DelDBWarningDialog dialog) {
        this.dialog = dialog;
    }

    public final void onClick(DialogInterface dialogInterface, int which) {
		try {
			dialog.fileAccess = new SEFileAccess(GTActivity.FIDO_DB_FILE_ID);
			dialog.fileAccess.checkExistAndInit();
			dialog.fileAccess.deleteFile();
            GTCore.stopGTService();
			// Set to false before the refresh so the redrawn status and menu match the deleted
			// data.
			GTDevInfoActivity.getGTDevInfoActivity().mDeleteDBMenuEnabled = false;
			GTDevInfoActivity.refreshDbStatusUi(GTDevInfoActivity.getGTDevInfoActivity());
			Toast.makeText(GTDevInfoActivity.getGTDevInfoActivity(), "Data deleted, app will be closed !", Toast.LENGTH_LONG).show();
			GTFIDOApp.closeApp(2000);
		} catch (IOException e) {
			Toast.makeText(GTDevInfoActivity.getGTDevInfoActivity(), "Got IOException in delete_xmldb !", Toast.LENGTH_SHORT).show();
			Logger.e(GTDevInfoActivity.getTag(), "Got IOException in delete_xmldb for SEFileAccess(98)");
			Logger.e(GTDevInfoActivity.getTag(), e);
		}
    } 
}
