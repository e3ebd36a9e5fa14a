/*
 * Background task that creates the FIDO database file on the secure element, checks it, and then
 * initializes the core against that file ID ahead of time. If building, creating or checking the
 * file throws IOException, the error is logged and the core's first-run flag is set to -1. A
 * TmException from initialize is only logged and leaves the flag untouched.
 */
package unnamed;

import com.garletra.android.framework.types.TmException;
import com.garletra.android.utils.Logger;
import com.lorvalia.gtpin.GTActivity;
import com.lorvalia.gtpin.GTDevInfoActivity;
import com.lorvalia.gtpin.SEFileAccess;

import java.io.IOException;

public final class CreateEfFileTask implements Runnable {
    final GTDevInfoActivity activity;

    public CreateEfFileTask(GTDevInfoActivity activity) {
        this.activity = activity;
    }

    public final void run() {
        try {
			SEFileAccess ft =  new SEFileAccess(GTActivity.FIDO_DB_FILE_ID);
			ft.createFile();
			ft.checkExistAndInit();
			try {
				if (GTDevInfoActivity.isDebugMode(activity))
					Logger.w(GTDevInfoActivity.getTag(), "** ----- after firstRun create EF file, doing initilize task of 98 to save time for later ...");
                // initialize takes the file ID as a string, so the numeric constant is converted
                // with String.valueOf.
                GTDevInfoActivity.getGtCore(activity).initialize(String.valueOf(GTActivity.FIDO_DB_FILE_ID), null, null);
			} catch (TmException e) {
                Logger.e(GTDevInfoActivity.getTag(), "** ----- after firstRun create EF file, calling initalize got TmException !");
                Logger.e(GTDevInfoActivity.getTag(), e);
			}
        } catch (IOException e) {
            Logger.e(GTDevInfoActivity.getTag(), "Got IOException when new an EF file (98)");
            Logger.e(GTDevInfoActivity.getTag(), e);
            GTDevInfoActivity.getGtCore(activity).setmFirstRunFlag(-1);
        }
    }
}
