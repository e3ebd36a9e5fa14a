/*
 * Asks GTReceiver, through its static helper, to start its service for the given receiver.
 */
package unnamed;

import com.lorvalia.gtpin.GTReceiver;

public final class ReceiverRunnable implements Runnable {
    final GTReceiver receiver;

    public ReceiverRunnable(GTReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        GTReceiver.triggerStartService(this.receiver);
    }
}
