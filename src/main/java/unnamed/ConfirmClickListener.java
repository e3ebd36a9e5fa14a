/*
 * Handles the confirm button of the lock-pattern screen, choosing its behaviour from the intent
 * action on every click. For creating or changing a pattern it runs a two-pass flow: in the
 * CONTINUE stage it moves to DONE and asks for the pattern to be drawn again; in any other stage
 * it takes the hash stored in the intent's EXTRA_PATTERN extra by PatternHashTask, saves it when
 * auto-save is on and finishes with it. When comparing, the button starts the forgot-pattern
 * activity instead.
 */
package unnamed;

import static com.haibison.android.lockpattern.LockPatternActivity.ACTION_CHANGE_SAVEDPATTERN;
import static com.haibison.android.lockpattern.LockPatternActivity.ACTION_COMPARE_PATTERN;
import static com.haibison.android.lockpattern.LockPatternActivity.ACTION_CREATE_PATTERN;
import static com.haibison.android.lockpattern.LockPatternActivity.EXTRA_PATTERN;

import android.content.Intent;
import android.view.View;

import com.haibison.android.lockpattern.LockPatternActivity;
import com.haibison.android.lockpattern.R;
import com.haibison.android.lockpattern.util.Settings;

/** The listener for the confirm button. */
public final class ConfirmClickListener implements View.OnClickListener
{
  /**
   * Activity whose intent, views and stage every click reads and updates, all through
   * LockPatternActivity's static accessors.
   */
  final LockPatternActivity activity;

  /** 
   * Creates object with the specified activity.
   * 
   * @param activity the activity.
   */
  public ConfirmClickListener(LockPatternActivity activity)
  {
    this.activity = activity;
  }// constructor

  @Override
  public void onClick(View v)
  {
    // The action is read from the intent on each click, so one listener serves every mode; an
    // action matching none of the three branches makes the click do nothing.
    if (ACTION_CREATE_PATTERN.equals(activity.getIntent().getAction()))
    {
      if (LockPatternActivity.getStage(activity) == PatternStage.CONTINUE)
      {
        // Switching to DONE makes the PatternListener callbacks treat the next drawing as the
        // confirming pass rather than a first entry.
        LockPatternActivity.setStage(activity, PatternStage.DONE);

        LockPatternActivity.getLockPatternView(activity).clearPattern();
        LockPatternActivity.getTextInfo(activity).setText(R.string.alp_42447968_msg_redraw_pattern_to_confirm);
        LockPatternActivity.getBtnConfirm(activity).setText(R.string.alp_42447968_cmd_confirm);
        // The button stays disabled until PatternHashTask stores a new hash and enables it again.
        LockPatternActivity.getBtnConfirm(activity).setEnabled(false);
      }
      else
      {
        // Hash left by PatternHashTask.onPostExecute; getCharArrayExtra gives null if no such
        // extra is present.
        final char[] pattern = activity.getIntent().getCharArrayExtra(EXTRA_PATTERN);

        // The pattern is persisted only when auto-save is on, but it is returned to the caller
        // either way.
        if (LockPatternActivity.isAutoSave(activity))
          Settings.Security.setPattern(activity, pattern);

        LockPatternActivity.finishWithResultOk(activity, pattern);
      }// else
    }// if myAction == ACTION_CREATE_PATTERN
    else
      if (ACTION_COMPARE_PATTERN.equals(activity.getIntent().getAction()))
      {
        // In compare mode this button acts as the forgot-pattern action: the caller-supplied
        // intent is started, then the screen finishes with result code 3.
        final Intent forgotIntent = activity.getIntent().getParcelableExtra(
                                                   LockPatternActivity.EXTRA_INTENT_ACTIVITY_FORGOT_PATTERN);
        activity.startActivity(forgotIntent);
        LockPatternActivity.finishWithNegativeResult(activity, 3);
      }// myAction == ACTION_COMPARE_PATTERN
      else
        if (ACTION_CHANGE_SAVEDPATTERN.equals(activity.getIntent().getAction()))
        {
          // Same two-pass flow as creation, but with the change-pattern prompts.
          if (LockPatternActivity.getStage(activity) == PatternStage.CONTINUE)
          {
            LockPatternActivity.setStage(activity, PatternStage.DONE);
            LockPatternActivity.getLockPatternView(activity).clearPattern();
            LockPatternActivity.getTextInfo(activity).setText(R.string.alp_msg_change_savedpattern_newconfirm);
            LockPatternActivity.getBtnConfirm(activity).setText(R.string.alp_42447968_cmd_confirm);
            LockPatternActivity.getBtnConfirm(activity).setEnabled(false);
          }// if CONTINUE
          else
          {
            final char[] pattern = activity.getIntent().getCharArrayExtra(EXTRA_PATTERN);
            if (LockPatternActivity.isAutoSave(activity))
              Settings.Security.setPattern(activity, pattern);
            // The result joins the current pattern, PINSEPERATOR and the new hash, so a current
            // pattern "ab" and a new hash {'c','d'} give "ab", then the separator, then "cd".
            String fullPin = LockPatternActivity.getCurrentPattern(activity) + LockPatternActivity.PINSEPERATOR
                             + String.valueOf(pattern);
            LockPatternActivity.finishWithResultOk(activity, fullPin.toCharArray());
          }

        }// ACTION_Change Pattern
  }// onClick
}// ConfirmClickListener
