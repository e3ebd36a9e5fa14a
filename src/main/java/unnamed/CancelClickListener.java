package unnamed;

import android.app.Activity;
import android.view.View;

import com.haibison.android.lockpattern.LockPatternActivity;

/** The listeners to cancel. */
public final class CancelClickListener implements View.OnClickListener
{
  final LockPatternActivity activity;

  /**
   * Creates object with the specified activity.
   * 
   * @param activity the activity.
   */
  public CancelClickListener(LockPatternActivity activity)
  {
    this.activity = activity;
  }// constructor

  @Override
  public void onClick(View v)
  {
    LockPatternActivity.finishWithNegativeResult(activity, Activity.RESULT_CANCELED);
  }// onClick
}// CancelClickListener
