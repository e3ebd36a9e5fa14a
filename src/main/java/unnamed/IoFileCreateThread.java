/*
 * Runs IO file creation off the UI thread and hands the outcome to the activity's timeout handler.
 * The result code, elapsed seconds and finished flag go into SmartIOActivity's static state, which
 * ProgressHandler reads to stop polling and build its report.
 */
package unnamed;

import com.garletra.android.utils.Logger;
import com.lorvalia.gtpin.GTCore;
import com.lorvalia.gtpin.IOFileCreator;
import com.lorvalia.gtpin.SmartIOActivity;

import java.util.Locale;

/**
 * The thread to create IO file.
 */
public final class IoFileCreateThread extends Thread {
	final SmartIOActivity activity;

	public IoFileCreateThread(SmartIOActivity activity) {
		super();
		this.activity = activity;
	}

	public void run() {
		// Without a connect string nothing is created: the work is marked finished with zero
		// elapsed seconds, and no message is sent from here.
		if (SmartIOActivity.getIoConnectString() == null) {
			SmartIOActivity.setFinished();
			SmartIOActivity.setElapsedSeconds(0);
		} else// call SDK API to create IO file
		{
			if (GTCore.DEBUG_MODE == true)
				Logger.d(SmartIOActivity.getTag(), "Creating IO file begin...");
			final long startTime = System.currentTimeMillis();
			// Progress buffer passed to the blocking create call; its contents are not read here.
			byte pProgress[] = new byte[4];
			SmartIOActivity.setCreateResult(IOFileCreator
					.MSD_createIoFile(SmartIOActivity.getIoConnectString(), pProgress));
			final long endTime = System.currentTimeMillis();
			// Whole seconds, truncated by integer division: 2,999 ms is logged as 2.
			final long timeSpentSeconds = (endTime - startTime) / 1000;
			final String msg = String.format(Locale.US,
					"Creating IO file finished. time took=%d, ret=%08x",
					timeSpentSeconds, SmartIOActivity.getCreateResult());
			if (GTCore.DEBUG_MODE == true)
				Logger.d(SmartIOActivity.getTag(), msg);

			// setFinished is called before each send so that a receiver checking the finished flag
			// takes the completion path. Only the success path records elapsed time, measured
			// again after logging.
			if (SmartIOActivity.getCreateResult() != 0) {
				SmartIOActivity.setFinished();
				SmartIOActivity.getTimeoutHandler().sendEmptyMessage(0);
			} else {
				SmartIOActivity.setFinished();
				SmartIOActivity.setElapsedSeconds((System.currentTimeMillis() - startTime) / 1000);
				SmartIOActivity.getTimeoutHandler().sendEmptyMessage(0);
			}
		}// else if ioConnectString not null
	}// run
}// IoFileCreateThread
