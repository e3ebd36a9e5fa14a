/*
 * Initialises the key file and public key info through the activity's GTCore, for SelfTestTask to
 * run on its own thread and join.
 */
package unnamed;

import com.garletra.android.utils.Logger;
import com.lorvalia.gtpin.GTDevInfoActivity;

final class InitKeyRunnable implements Runnable {
    final SelfTestTask task;

    InitKeyRunnable(SelfTestTask selfTestTask) {
        this.task = selfTestTask;
    }

    @Override
    public final void run() {
        int result = GTDevInfoActivity.getGtCore(this.task.activity).initKeyFileAndSetPubkeyInfo();
        // Any non-zero result sets the first-run flag to -1, which SelfTestTask reports as a
        // first-run error and uses to skip the device-info call.
        if (result != 0) {
            Logger.e(GTDevInfoActivity.getTag(), "in firtRunThread, calling gtcore.initKeyFileAndSetPubkeyInfo() got error: " + result + ", set firstRun to -1");
            GTDevInfoActivity.getGtCore(this.task.activity).setmFirstRunFlag(-1);
        }
    }
}
