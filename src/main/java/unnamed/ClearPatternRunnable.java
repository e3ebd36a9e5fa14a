package unnamed;

import com.haibison.android.lockpattern.LockPatternActivity;

/** The class for clearing the pattern. */
public final class ClearPatternRunnable implements Runnable
{
  final LockPatternActivity activity;

  /**
   * Creates object with the specified activity.
   * 
   * @param activity the activity.
   */
  public ClearPatternRunnable(LockPatternActivity activity)
  {
    this.activity = activity;
  }// constructor

  @Override
  public void run()
  {
    LockPatternActivity.getLockPatternView(activity).clearPattern();
    LockPatternActivity.getPatternListener(activity).onPatternCleared();
  }// run

}// ClearPatternRunnable
