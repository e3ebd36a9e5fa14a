/*
 * Background task that has the activity's core set up the key file and the public-key info; a
 * nonzero return is only logged as an error, with nothing shown to the user.
 */
package unnamed;

import com.garletra.android.utils.Logger;
import com.lorvalia.gtpin.GTActivity;

public final class KeyInitTask implements Runnable {
    final GTActivity activity;

    public KeyInitTask(GTActivity activity) {
        this.activity = activity;
    }

    public final void run() {
        if (GTActivity.getCore(activity).initKeyFileAndSetPubkeyInfo() != 0)
            Logger.e(GTActivity.TAG, "in runnerThread, calling gtcore.initKeyFileAndSetPubkeyInfo() got error, and this is in runnThread so I can only show error in log ...");
    }
}
