/*
 * Blocks the calling thread for 1000 ms, logging before the pause in debug mode and logging the
 * exception if the sleep is interrupted.
 */
package unnamed;

import com.garletra.android.utils.Logger;
import com.lorvalia.gtpin.GTCore;
import com.lorvalia.gtpin.GTReceiver;

public final class DelayRunnable implements Runnable {
    final GTReceiver receiver;

    public DelayRunnable(GTReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        if (GTCore.DEBUG_MODE) {
            Logger.d(GTReceiver.getTag(), "** ...sleep 1000 ms ...");
        }
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Logger.e(GTReceiver.getTag(), e);
        }
    }
}
