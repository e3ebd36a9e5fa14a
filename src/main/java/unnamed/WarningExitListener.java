package unnamed;

import android.content.DialogInterface;

import com.lorvalia.gtpin.GTFIDOApp;
import com.lorvalia.gtpin.SmartIOActivity;
import com.lorvalia.gtpin.SmartIOActivity.WarningDialog;

/** The listener to be called when EXIT is pressed. */
public final class WarningExitListener implements DialogInterface.OnClickListener
{
  final WarningDialog dialog;

  /**
   * Creates the object with the specified dialog.
   * 
   * @param dialog the dialog.
   */
  public WarningExitListener(WarningDialog dialog)
  {
    this.dialog = dialog;
  }// constructor

  @Override
  public void onClick(DialogInterface dlg, int which)
  {
    SmartIOActivity.getInstance().finish();
    GTFIDOApp.closeApp();
  }// onClick
}
