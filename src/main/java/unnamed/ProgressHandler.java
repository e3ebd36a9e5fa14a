/*
 * Polls the progress of IO file creation on a 3-second cycle and reports the result once
 * IoFileCreateThread has marked the work finished. Each message that arrives before the work is
 * finished queries the progress, updates the dialog and queues message 0 again on the activity's
 * timeout handler. A message that arrives after it removes that pending poll, dismisses the
 * dialog, shows an alert with the result and elapsed time and closes the activity.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import com.garletra.android.utils.Logger;
import com.lorvalia.gtpin.AlertActivity;
import com.lorvalia.gtpin.GTCore;
import com.lorvalia.gtpin.GTFIDOApp;
import com.lorvalia.gtpin.IOFileCreator;
import com.lorvalia.gtpin.R;
import com.lorvalia.gtpin.SmartIOActivity;

import java.io.File;

/** The class to handle progress for creating IO file. */
public final class ProgressHandler extends Handler
{
  public ProgressHandler()
  {
  }// constructor

  /*
   * (non-Javadoc)
   * @see android.os.Handler#handleMessage(android.os.Message)
   */
  @Override
  public void handleMessage(Message msg)
  {
    super.handleMessage(msg);
    if (SmartIOActivity.isFinished()) {
        // Removes the queued poll so no further progress query runs after the report.
        SmartIOActivity.getTimeoutHandler().removeMessages(0);
        SmartIOActivity.getProgressDialog().dismiss();
        String fullMsg;
        if (SmartIOActivity.getCreateResult() == 0)
        {
          fullMsg = String.format(SmartIOActivity.getInstance().getString(R.string.IOFILE_CREATION_BYTYPE_SUCCESS),
                                      SmartIOActivity.getInstance()
                                          .getString(R.string.IOFILE_TYPE_INTERNAL_STORAGE));
        }
        else
          if (SmartIOActivity.getCreateResult() == IOFileCreator.SDCRYPT_DEV_NO_SPACE_ERROR)
          {
            fullMsg = SmartIOActivity.getInstance().getString(R.string.IO_FILE_IN_PROCESS_ERROR);
          }
          else
            if (SmartIOActivity.getCreateResult() == IOFileCreator.SDCRYPT_IO_FILE_FRAGMENTED_ERROR)
            {
            	// delete the existing IO file
			   File softIo = GTFIDOApp.getSmartIoFile();
			   // The existing IO file is deleted only if it is present; the result of delete is
			   // not checked.
			   if(softIo != null && softIo.exists())
			   {
					softIo.delete();
			   }
              fullMsg = SmartIOActivity.getInstance().getString(R.string.CAN_NOT_CREATE_IO_FILE_ERROR);
            }
            else
            {
              // Unrecognised codes are shown in hex padded to eight digits, so 42 appears as
              // 0x0000002a.
              fullMsg = String.format("SMART_IO error=0x%08x", SmartIOActivity.getCreateResult());
            }
        // Elapsed time is added to every outcome: it is 0 when there was no connect string, and on
        // failure it is whatever value was last stored.
        fullMsg += ". \n" + "Time elapsed=" + SmartIOActivity.getElapsedSeconds() + " seconds.";
        AlertActivity.show(SmartIOActivity.getInstance(), fullMsg);
        SmartIOActivity.getInstance().finish();
        return;
    }// if finished

    final byte progress[] = new byte[1];
    long ret = IOFileCreator.MSD_getCreateIoFileProgress(SmartIOActivity.getIoConnectString(), progress);
    // A failed query is only logged; the progress shown still comes from the buffer.
    if (ret != 0)
    {
      if (GTCore.DEBUG_MODE == true)
        Logger.e(SmartIOActivity.getTag(),"Error in calling IOFileCreator.MSD_getCreateIoFileProgress !!");
      if (GTCore.DEBUG_MODE == true)
        Logger.e(SmartIOActivity.getTag(),"But not sure what to do in this progress update handler thread ... !!");
    }
    // The raw byte minus one: a byte of 51 shows as 50, and a byte left at 0 shows as -1.
    int percent = progress[0] - 1;
    if (GTCore.DEBUG_MODE == true)
      Logger.d(SmartIOActivity.getTag(),String.format("getProgress=%d, ret=%08x", percent, ret));
    SmartIOActivity.getProgressDialog().updateProgress(percent);
    // Queues itself again 3000 ms later, so polling continues until the finished branch runs.
    SmartIOActivity.getTimeoutHandler().sendEmptyMessageDelayed(0, 3000);
  }// handleMessage
}// ProgressHandler
