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
    LockPatternActivity.a(activity).removeCallbacks(LockPatternActivity.b(activity));

    LockPatternActivity.a(activity).setDisplayMode(DisplayMode.Correct);

    if (ACTION_CREATE_PATTERN.equals(activity.getIntent().getAction()))
    {
      LockPatternActivity.c(activity).setText(R.string.alp_42447968_msg_release_finger_when_done);
      LockPatternActivity.d(activity).setEnabled(false);
      if (LockPatternActivity.e(activity) == PatternStage.CONTINUE)
        activity.getIntent().removeExtra(EXTRA_PATTERN);
    }
    else
      if (ACTION_COMPARE_PATTERN.equals(activity.getIntent().getAction()))
        LockPatternActivity.c(activity).setText(R.string.alp_42447968_msg_draw_pattern_to_unlock);
      else
        if (ACTION_VERIFY_CAPTCHA.equals(activity.getIntent().getAction()))
          LockPatternActivity.c(activity).setText(R.string.alp_42447968_msg_redraw_pattern_to_confirm);
        else
          if (ACTION_CHANGE_SAVEDPATTERN.equals(activity.getIntent().getAction()))
          {
            if (LockPatternActivity.f(activity).length() > 0)
              LockPatternActivity.c(activity).setText(R.string.alp_msg_change_savedpattern_new);
            else
              LockPatternActivity.c(activity).setText(R.string.alp_msg_change_savedpattern_orig);
          }
  }// onPatternStart

  @Override
  public void onPatternCleared()
  {
    LockPatternActivity.a(activity).removeCallbacks(LockPatternActivity.b(activity));

    if (ACTION_CREATE_PATTERN.equals(activity.getIntent().getAction()))
    {
      LockPatternActivity.a(activity).setDisplayMode(DisplayMode.Correct);
      LockPatternActivity.d(activity).setEnabled(false);

      if (LockPatternActivity.e(activity) == PatternStage.CONTINUE)
      {
        activity.getIntent().removeExtra(EXTRA_PATTERN);
        LockPatternActivity.c(activity).setText(R.string.alp_42447968_msg_draw_an_unlock_pattern);
      }
      else
        LockPatternActivity.c(activity).setText(R.string.alp_42447968_msg_redraw_pattern_to_confirm);
    }
    else
      if (ACTION_COMPARE_PATTERN.equals(activity.getIntent().getAction()))
      {
        LockPatternActivity.a(activity).setDisplayMode(DisplayMode.Correct);
        LockPatternActivity.c(activity).setText(R.string.alp_42447968_msg_draw_pattern_to_unlock);
      }
      else
        if (ACTION_VERIFY_CAPTCHA.equals(activity.getIntent().getAction()))
        {
          LockPatternActivity.c(activity).setText(R.string.alp_42447968_msg_redraw_pattern_to_confirm);

          final ArrayList<Cell> pattern = activity.getIntent().getParcelableArrayListExtra(EXTRA_PATTERN);
          LockPatternActivity.a(activity).setPattern(DisplayMode.Animate, pattern);
        }
        else
          if (ACTION_CHANGE_SAVEDPATTERN.equals(activity.getIntent().getAction()))
          {
            LockPatternActivity.a(activity).setDisplayMode(DisplayMode.Correct);
            if (!LockPatternActivity.g(activity).isShown())
              LockPatternActivity.c(activity).setText(R.string.alp_msg_change_savedpattern_orig);
            else
            {
              LockPatternActivity.d(activity).setEnabled(false);

              if (LockPatternActivity.e(activity) == PatternStage.CONTINUE)
              {
                LockPatternActivity.c(activity).setText(R.string.alp_msg_change_savedpattern_new);
              }
              else
              {
                LockPatternActivity.c(activity).setText(R.string.alp_msg_change_savedpattern_newconfirm);
              }
            }

          }

  }// onPatternCleared

  @Override
  public void onPatternCellAdded(List<LockPatternView.Cell> pattern)
  {
  }

  @Override
  public void onPatternDetected(List<LockPatternView.Cell> pattern)
  {
    if (ACTION_CREATE_PATTERN.equals(activity.getIntent().getAction()))
      LockPatternActivity.a(activity, pattern);
    else
      if (ACTION_COMPARE_PATTERN.equals(activity.getIntent().getAction()))
        LockPatternActivity.b(activity, pattern);
      else
        if (ACTION_VERIFY_CAPTCHA.equals(activity.getIntent().getAction()))
        {
          if (!DisplayMode.Animate.equals(LockPatternActivity.a(activity).getDisplayMode()))
            LockPatternActivity.b(activity, pattern);
        }
        else
          if (ACTION_CHANGE_SAVEDPATTERN.equals(activity.getIntent().getAction()))
            LockPatternActivity.c(activity, pattern);
  }// onPatternDetected

}// PatternListener
