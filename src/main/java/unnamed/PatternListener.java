/*
 * Reacts to drawing events from the lock-pattern view by updating the activity's prompt, confirm
 * button and display mode according to the intent action and the current stage. Start and clear
 * events cancel any scheduled ClearPatternRunnable and reset the screen, and a completed drawing
 * is sent to the activity's create, compare or change routine. In the create and change flows the
 * CONTINUE stage means a first drawing is expected and any other stage means the confirming
 * redraw; between the two passes the hashed pattern is kept in the intent's EXTRA_PATTERN extra.
 */
package unnamed;

import static com.haibison.android.lockpattern.LockPatternActivity.ACTION_CHANGE_SAVEDPATTERN;
import static com.haibison.android.lockpattern.LockPatternActivity.ACTION_COMPARE_PATTERN;
import static com.haibison.android.lockpattern.LockPatternActivity.ACTION_CREATE_PATTERN;
import static com.haibison.android.lockpattern.LockPatternActivity.ACTION_VERIFY_CAPTCHA;
import static com.haibison.android.lockpattern.LockPatternActivity.EXTRA_PATTERN;

import com.haibison.android.lockpattern.LockPatternActivity;
import com.haibison.android.lockpattern.R;
import com.haibison.android.lockpattern.widget.LockPatternView;
import com.haibison.android.lockpattern.widget.LockPatternView.Cell;
import com.haibison.android.lockpattern.widget.LockPatternView.DisplayMode;
import com.haibison.android.lockpattern.widget.LockPatternView.OnPatternListener;

import java.util.ArrayList;
import java.util.List;

/** The listener to handle pattern events. */
public final class PatternListener implements OnPatternListener
{
  final LockPatternActivity activity;

  /**
   * Creates object with the specified activity.
   *
   * @param activity the activity.
   */
  public PatternListener(LockPatternActivity activity)
  {
    this.activity = activity;
  }// constructor

  @Override
  public void onPatternStart()
  {
    // Cancels a pending ClearPatternRunnable so it cannot wipe the pattern the user has just begun
    // to draw.
    LockPatternActivity.getLockPatternView(activity).removeCallbacks(LockPatternActivity.getClearPatternRunnable(activity));

    // Resets any wrong-pattern colouring left over from the previous attempt.
    LockPatternActivity.getLockPatternView(activity).setDisplayMode(DisplayMode.Correct);

    if (ACTION_CREATE_PATTERN.equals(activity.getIntent().getAction()))
    {
      LockPatternActivity.getTextInfo(activity).setText(R.string.alp_42447968_msg_release_finger_when_done);
      LockPatternActivity.getBtnConfirm(activity).setEnabled(false);
      // During a first drawing the earlier hash is dropped, so the confirm step cannot use a stale
      // pattern.
      if (LockPatternActivity.getStage(activity) == PatternStage.CONTINUE)
        activity.getIntent().removeExtra(EXTRA_PATTERN);
    }
    else
      if (ACTION_COMPARE_PATTERN.equals(activity.getIntent().getAction()))
        LockPatternActivity.getTextInfo(activity).setText(R.string.alp_42447968_msg_draw_pattern_to_unlock);
      else
        if (ACTION_VERIFY_CAPTCHA.equals(activity.getIntent().getAction()))
          LockPatternActivity.getTextInfo(activity).setText(R.string.alp_42447968_msg_redraw_pattern_to_confirm);
        else
          if (ACTION_CHANGE_SAVEDPATTERN.equals(activity.getIntent().getAction()))
          {
            // A non-empty current pattern selects the prompt for the new pattern; an empty one
            // selects the prompt for the original.
            if (LockPatternActivity.getCurrentPattern(activity).length() > 0)
              LockPatternActivity.getTextInfo(activity).setText(R.string.alp_msg_change_savedpattern_new);
            else
              LockPatternActivity.getTextInfo(activity).setText(R.string.alp_msg_change_savedpattern_orig);
          }
  }// onPatternStart

  @Override
  public void onPatternCleared()
  {
    // Cancels any other pending clear; ClearPatternRunnable itself calls this method right after
    // clearing the view.
    LockPatternActivity.getLockPatternView(activity).removeCallbacks(LockPatternActivity.getClearPatternRunnable(activity));

    if (ACTION_CREATE_PATTERN.equals(activity.getIntent().getAction()))
    {
      LockPatternActivity.getLockPatternView(activity).setDisplayMode(DisplayMode.Correct);
      LockPatternActivity.getBtnConfirm(activity).setEnabled(false);

      // In the first pass the stored hash is discarded and the initial prompt restored; in the
      // confirming pass only the redraw prompt is shown.
      if (LockPatternActivity.getStage(activity) == PatternStage.CONTINUE)
      {
        activity.getIntent().removeExtra(EXTRA_PATTERN);
        LockPatternActivity.getTextInfo(activity).setText(R.string.alp_42447968_msg_draw_an_unlock_pattern);
      }
      else
        LockPatternActivity.getTextInfo(activity).setText(R.string.alp_42447968_msg_redraw_pattern_to_confirm);
    }
    else
      if (ACTION_COMPARE_PATTERN.equals(activity.getIntent().getAction()))
      {
        LockPatternActivity.getLockPatternView(activity).setDisplayMode(DisplayMode.Correct);
        LockPatternActivity.getTextInfo(activity).setText(R.string.alp_42447968_msg_draw_pattern_to_unlock);
      }
      else
        if (ACTION_VERIFY_CAPTCHA.equals(activity.getIntent().getAction()))
        {
          LockPatternActivity.getTextInfo(activity).setText(R.string.alp_42447968_msg_redraw_pattern_to_confirm);

          // In captcha mode the extra holds a list of cells rather than a hashed char array, and
          // it is replayed in Animate mode so the user sees what to copy.
          final ArrayList<Cell> pattern = activity.getIntent().getParcelableArrayListExtra(EXTRA_PATTERN);
          LockPatternActivity.getLockPatternView(activity).setPattern(DisplayMode.Animate, pattern);
        }
        else
          if (ACTION_CHANGE_SAVEDPATTERN.equals(activity.getIntent().getAction()))
          {
            LockPatternActivity.getLockPatternView(activity).setDisplayMode(DisplayMode.Correct);
            // A hidden footer keeps the prompt for the original pattern; once the footer is shown,
            // the stage chooses between the new and the confirm prompts.
            if (!LockPatternActivity.getFooter(activity).isShown())
              LockPatternActivity.getTextInfo(activity).setText(R.string.alp_msg_change_savedpattern_orig);
            else
            {
              // After a clear the drawing must be redone before confirming is allowed.
              LockPatternActivity.getBtnConfirm(activity).setEnabled(false);

              if (LockPatternActivity.getStage(activity) == PatternStage.CONTINUE)
              {
                LockPatternActivity.getTextInfo(activity).setText(R.string.alp_msg_change_savedpattern_new);
              }
              else
              {
                LockPatternActivity.getTextInfo(activity).setText(R.string.alp_msg_change_savedpattern_newconfirm);
              }
            }

          }

  }// onPatternCleared

  /**
   * No per-cell feedback is given; only completed patterns are acted on.
   */
  @Override
  public void onPatternCellAdded(List<LockPatternView.Cell> pattern)
  {
  }

  @Override
  public void onPatternDetected(List<LockPatternView.Cell> pattern)
  {
    // Each action sends the completed pattern to its own LockPatternActivity routine; an action
    // that matches none of them is ignored.
    if (ACTION_CREATE_PATTERN.equals(activity.getIntent().getAction()))
      LockPatternActivity.doCheckAndCreatePattern(activity, pattern);
    else
      if (ACTION_COMPARE_PATTERN.equals(activity.getIntent().getAction()))
        LockPatternActivity.doComparePattern(activity, pattern);
      else
        if (ACTION_VERIFY_CAPTCHA.equals(activity.getIntent().getAction()))
        {
          // A pattern reported while the view is still in Animate mode, replaying the captcha, is
          // not compared.
          if (!DisplayMode.Animate.equals(LockPatternActivity.getLockPatternView(activity).getDisplayMode()))
            LockPatternActivity.doComparePattern(activity, pattern);
        }
        else
          if (ACTION_CHANGE_SAVEDPATTERN.equals(activity.getIntent().getAction()))
            LockPatternActivity.doChangePattern(activity, pattern);
  }// onPatternDetected

}// PatternListener
