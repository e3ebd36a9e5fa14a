/*
 * Validates the three PIN fields of the change/unlock dialog and, in unlock mode, asks the core to
 * recover the user PIN from the entered PUK. The checks run in a fixed order and the first failure
 * ends the click: it writes an error to the dialog's message view, focuses the field at fault and
 * vibrates for 400 ms. When every check passes, the return code chooses between a retry message, a
 * locked final dialog and a success final dialog.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;
import android.view.View;

import com.garletra.android.utils.Logger;
import com.lorvalia.gtpin.GTCore;
import com.lorvalia.gtpin.PukUnlockUserPINActivity;
import com.lorvalia.gtpin.PukUnlockUserPINActivity.ChangeUnlockPinDialog;
import com.lorvalia.gtpin.R;

/** The listener that checks the entered PINs and recovers the user PIN. */
public final class PinChangeClickListener implements View.OnClickListener
{
  /**
   * Dialog whose edit fields and message view are reached through ChangeUnlockPinDialog's static
   * accessors.
   */
  final ChangeUnlockPinDialog dialog;

  /**
   * Creates object with the specified dialog.
   * 
   * @param dialog the dialog.
   */
  public PinChangeClickListener(ChangeUnlockPinDialog dialog)
  {
    this.dialog = dialog;
  }// constructor

  /*
   * (non-Javadoc)
   * @see android.view.View.OnClickListener#onClick(android.view.View)
   */
  @Override
  public void onClick(View v)
  {
    String oldPinPuk = ChangeUnlockPinDialog.getOldPinEdit(dialog).getText().toString();
    String newPin = ChangeUnlockPinDialog.getNewPinEdit(dialog).getText().toString();
    String confirmPin = ChangeUnlockPinDialog.getConfirmPinEdit(dialog).getText().toString();
    // Stays -1 unless recoverPIN is called in unlock mode.
    long ret = -1;

    // The length bounds come from integer resources rather than constants in this class.
    int pinLenMin = PukUnlockUserPINActivity.getInstance().getResources().getInteger(R.integer.MinPinLen);
    int pinLenMax = PukUnlockUserPINActivity.getInstance().getResources().getInteger(R.integer.MaxPinLen);

    // Looked up once per click and used by every failure path.
    final Vibrator vibrator = (Vibrator) PukUnlockUserPINActivity.getInstance().getSystemService(Context.VIBRATOR_SERVICE);

    if (oldPinPuk.length() == 0)// old PIN/PUK is empty
    {
      ChangeUnlockPinDialog.getMessageView(dialog).setText(String.format(PukUnlockUserPINActivity.getInstance().getString(R.string.EMPTY_FIELD_ERROR), "old"));
      ChangeUnlockPinDialog.getOldPinEdit(dialog).requestFocus();
      vibrator.vibrate(400);
    }
    else if (newPin.length() == 0)// new PIN is empty
    {
      ChangeUnlockPinDialog.getMessageView(dialog).setText(String.format(PukUnlockUserPINActivity.getInstance().getString(R.string.EMPTY_FIELD_ERROR), "new"));
      ChangeUnlockPinDialog.getNewPinEdit(dialog).requestFocus();
      vibrator.vibrate(400);
    }
    else if (newPin.length() < pinLenMin)
    {
      String msg = String.format(PukUnlockUserPINActivity.getInstance().getString(R.string.PIN_NOT_VALID_LEN_ERROR), pinLenMin, pinLenMax);
      ChangeUnlockPinDialog.getMessageView(dialog).setText(msg);
      ChangeUnlockPinDialog.getNewPinEdit(dialog).requestFocus();
      vibrator.vibrate(400);
    }
    else if (confirmPin.length() == 0)// confirmation PIN is empty
    {
      ChangeUnlockPinDialog.getMessageView(dialog).setText(String.format(PukUnlockUserPINActivity.getInstance().getString(R.string.EMPTY_FIELD_ERROR), "confirm"));
      ChangeUnlockPinDialog.getConfirmPinEdit(dialog).requestFocus();
      vibrator.vibrate(400);
    }
    else if (confirmPin.length() < pinLenMin)
    {
      String msg = String.format(PukUnlockUserPINActivity.getInstance().getString(R.string.PIN_NOT_VALID_LEN_ERROR), pinLenMin, pinLenMax);
      ChangeUnlockPinDialog.getMessageView(dialog).setText(msg);
      ChangeUnlockPinDialog.getConfirmPinEdit(dialog).requestFocus();
      vibrator.vibrate(400);
    }
    else if (!newPin.equals(confirmPin))
    {
      ChangeUnlockPinDialog.getMessageView(dialog).setText(PukUnlockUserPINActivity.getInstance().getString(R.string.PINPUK_NOT_MATCHED));
      ChangeUnlockPinDialog.getNewPinEdit(dialog).setText("");
      ChangeUnlockPinDialog.getConfirmPinEdit(dialog).setText("");
      ChangeUnlockPinDialog.getNewPinEdit(dialog).requestFocus();
      vibrator.vibrate(400);
    }
    else
    {
      // Its first slot is read after the call as the trial count; Java zero-initialises it, so it
      // stays 0 if nothing writes to it.
      final int trial[] = new int[2];
      // try to unlock
      if (PukUnlockUserPINActivity.getMode() == PukUnlockUserPINActivity.MODE_CHANGE_PIN)
      {
        // no call is made in this mode, so ret stays -1
      }
      else if (PukUnlockUserPINActivity.getMode() == PukUnlockUserPINActivity.MODE_UNLOCK_PIN)
      {
        if (GTCore.DEBUG_MODE == true)
          Logger.d(PukUnlockUserPINActivity.TAG, "***** should call my own unlockUserPin ...");
        // In this mode the old field holds the PUK; both strings are sent as bytes in the platform
        // default charset.
        ret = PukUnlockUserPINActivity.getCore().recoverPIN(oldPinPuk.getBytes(), newPin.getBytes(), trial);
        if (ret == 0)
        {
          if (GTCore.DEBUG_MODE == true)
            Logger.i(PukUnlockUserPINActivity.TAG, "recoverPIN return OK, ret= " + ret);
          // Success clears the shared card-locked flag in GTCore.
          GTCore.mCardLocked = false;
        }
        else
        {
          if (GTCore.DEBUG_MODE == true)
            Logger.e(PukUnlockUserPINActivity.TAG, "ERR in recoverPIN, ret= " + ret);
        }
      }

      if (GTCore.DEBUG_MODE == true)
        Logger.e(PukUnlockUserPINActivity.TAG,
                 String.format("ret=%08x, trial=%d", ret, trial[0]));

      // This code clears the old field and reports trial[0] through PIN_NOT_MATCHED_ERROR, so the
      // user can try again.
      if (ret == 251658273L)
      {
        String msg = String.format(PukUnlockUserPINActivity.getInstance().getString(R.string.PIN_NOT_MATCHED_ERROR), trial[0]);
        ChangeUnlockPinDialog.getMessageView(dialog).setText(msg);
        ChangeUnlockPinDialog.getOldPinEdit(dialog).setText("");
        ChangeUnlockPinDialog.getOldPinEdit(dialog).requestFocus();
        vibrator.vibrate(400);
      }
      else if (ret == 251658274L)
      {
        // This code ends the flow with a locked final dialog, PIN_LOCKED or PUK_LOCKED depending
        // on the mode.
        vibrator.vibrate(400);

        if (PukUnlockUserPINActivity.getMode() == PukUnlockUserPINActivity.MODE_CHANGE_PIN)
          PukUnlockUserPINActivity.FinalDialog.newInstance(PukUnlockUserPINActivity.FinalDialog.PIN_LOCKED)
                                              .show(PukUnlockUserPINActivity.getPukFragmentManager(), "");
        else
          PukUnlockUserPINActivity.FinalDialog.newInstance(PukUnlockUserPINActivity.FinalDialog.PUK_LOCKED)
                                              .show(PukUnlockUserPINActivity.getPukFragmentManager(), "");
      }
      else if (ret == 0)
      {
        // RESULT_OK is set before the final dialog is shown, so it applies when the activity later
        // finishes.
        PukUnlockUserPINActivity.getInstance().setResult(Activity.RESULT_OK);
        if (PukUnlockUserPINActivity.getMode() == PukUnlockUserPINActivity.MODE_CHANGE_PIN)
          PukUnlockUserPINActivity.FinalDialog.newInstance(PukUnlockUserPINActivity.FinalDialog.PIN_CHANGED)
                                              .show(PukUnlockUserPINActivity.getPukFragmentManager(), "");
        else
          PukUnlockUserPINActivity.FinalDialog.newInstance(PukUnlockUserPINActivity.FinalDialog.PIN_UNLOCKED)
                                              .show(PukUnlockUserPINActivity.getPukFragmentManager(), "");
      }
      else
      {
        // Any other code, including the initial -1 when no call was made, shows the
        // remaining-tries message with trial[0] and clears the old field.
        String msg = String.format(PukUnlockUserPINActivity.getInstance().getString(R.string.PIN_PUK_REMAIN_ERROR), trial[0]);
        ChangeUnlockPinDialog.getMessageView(dialog).setText(msg);
        ChangeUnlockPinDialog.getOldPinEdit(dialog).setText("");
        ChangeUnlockPinDialog.getOldPinEdit(dialog).requestFocus();
        vibrator.vibrate(400);
      }

    }// else -- PINs are valid

  }// onClick

}// PinChangeClickListener
