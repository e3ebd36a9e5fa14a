package unnamed;

import android.content.Context;

import com.haibison.android.lockpattern.LockPatternActivity;
import com.haibison.android.lockpattern.R;
import com.haibison.android.lockpattern.util.LoadingDialog;
import com.haibison.android.lockpattern.widget.LockPatternUtils;

import java.util.List;

/** The class to carry out task in background thread. */
public final class PatternHashTask extends LoadingDialog<Void, Void, char[]>
{
  final LockPatternActivity activity;

  private final List pattern;

  @Override
  protected char[] doInBackground(Void... params)
  {
    if (LockPatternActivity.getEncrypter(activity) != null)
    {
      return LockPatternActivity.getEncrypter(activity).encrypt(activity, pattern);
    }
    else
    {
      return LockPatternUtils.patternToSha1(pattern).toCharArray();
    }
  }// doInBackground

  protected final void onPostExecute(char[] result)
  {
    super.onPostExecute(result);

    activity.getIntent().putExtra(LockPatternActivity.EXTRA_PATTERN, result);
    LockPatternActivity.getTextInfo(activity).setText(R.string.alp_42447968_msg_pattern_recorded);
    LockPatternActivity.getBtnConfirm(activity).setEnabled(true);
  }// onPostExecute

  /**
   * Creates object with the specified activity, context and pattern.
   * 
   * @param activity the activity.
   * @param ctxt the context to show progress.
   * @param aPattern the pattern.
   */
  public PatternHashTask(LockPatternActivity activity, Context ctxt, List aPattern)
  {
    super(ctxt, false);

    this.activity = activity;
    this.pattern = aPattern;
  }// constructor

}// PatternHashTask
