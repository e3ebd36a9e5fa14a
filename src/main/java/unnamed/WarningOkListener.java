package unnamed;

import android.content.DialogInterface;

import com.lorvalia.gtpin.SmartIOActivity;
import com.lorvalia.gtpin.SmartIOActivity.WarningDialog;

/** The listener to process when OK is pressed. */
public final class WarningOkListener implements DialogInterface.OnClickListener
{
  final WarningDialog dialog;

  /**
   * Creates object with the specified dialog.
   * 
   * @param dialog the dialog.
   */
  public WarningOkListener(WarningDialog dialog)
  {
    this.dialog = dialog;
  }// constructor

  @Override
  public void onClick(DialogInterface dlg, int which)
  {
    SmartIOActivity.startConnection(SmartIOActivity.getInstance());
  }// onClick
}// class
