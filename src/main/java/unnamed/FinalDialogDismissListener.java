package unnamed;

import android.content.DialogInterface;

import com.lorvalia.gtpin.PukUnlockUserPINActivity;
import com.lorvalia.gtpin.PukUnlockUserPINActivity.FinalDialog;

/** The class to handle when OK button is pressed in the final dialog. */
public final class FinalDialogDismissListener implements DialogInterface.OnClickListener
{
  final FinalDialog dialog;

  /**
   * Creates the object with the specified dialog.
   * 
   * @param dialog the dialog.
   */
  public FinalDialogDismissListener(FinalDialog dialog)
  {
    this.dialog = dialog;
  }// constructor

  /*
   * (non-Javadoc)
   * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
   */
  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    PukUnlockUserPINActivity.getInstance().finish();
  }// onClick

}// FinalDialogDismissListener
