package com.haibison.android.lockpattern;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.haibison.android.lockpattern.util.IEncrypter;
import com.haibison.android.lockpattern.util.Settings;
import com.haibison.android.lockpattern.widget.LockPatternUtils;
import com.haibison.android.lockpattern.widget.LockPatternView;
import com.haibison.android.lockpattern.widget.LockPatternView.Cell;
import com.haibison.android.lockpattern.widget.LockPatternView.DisplayMode;
import com.haibison.android.lockpattern.widget.LockPatternView.OnPatternListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import unnamed.CancelClickListener;
import unnamed.ClearPatternRunnable;
import unnamed.ConfirmClickListener;
import unnamed.PatternHashTask;
import unnamed.PatternListener;
import unnamed.PatternStage;

/**
 * The lock pattern screen. Its intent action says what it does:
 * <ul>
 * <li>{@link #ACTION_CREATE_PATTERN}: a new pattern is drawn twice; the result holds it, encrypted,
 * in {@link #EXTRA_PATTERN}.</li>
 * <li>{@link #ACTION_COMPARE_PATTERN}: the pattern drawn is checked with
 * {@link IEncrypter#verifyPIN(android.content.Context, char[])}; the result holds no pattern.</li>
 * <li>{@link #ACTION_VERIFY_CAPTCHA}: the pattern shown must be drawn again.</li>
 * <li>{@link #ACTION_CHANGE_SAVEDPATTERN}: the current pattern is checked, then a new one is drawn
 * twice; the result holds current + {@link #PINSEPERATOR} + new in {@link #EXTRA_PATTERN}.</li>
 * </ul>
 * The result goes to {@link #setResult(int, Intent)} and to the {@link ResultReceiver} in
 * {@link #EXTRA_RESULT_RECEIVER}, if any: {@link #RESULT_OK}, {@link #RESULT_CANCELED},
 * {@link #RESULT_FAILED} when the tries are used up or the PIN is locked, or 3 when the user forgot
 * the pattern.
 */
public class LockPatternActivity extends Activity
{
  private static final String CLASSNAME = LockPatternActivity.class.getName();

  /** Action to create a new pattern. */
  public static final String ACTION_CREATE_PATTERN = CLASSNAME + ".create_pattern";
  /** Action to compare the drawn pattern with the PIN. */
  public static final String ACTION_COMPARE_PATTERN = CLASSNAME + ".compare_pattern";
  /** Action to draw again the pattern shown. */
  public static final String ACTION_VERIFY_CAPTCHA = CLASSNAME + ".verify_captcha";
  /** Action to change the PIN pattern. */
  public static final String ACTION_CHANGE_SAVEDPATTERN = CLASSNAME + ".change_savedpattern";

  /** The pattern: a {@code char[]} in results, an {@code ArrayList<Cell>} for the captcha. */
  public static final String EXTRA_PATTERN = CLASSNAME + ".pattern";
  /** A {@link ResultReceiver} that is sent the result too. */
  public static final String EXTRA_RESULT_RECEIVER = CLASSNAME + ".result_receiver";
  /** An {@link Intent} started when the user forgot the pattern, while comparing. */
  public static final String EXTRA_INTENT_ACTIVITY_FORGOT_PATTERN = CLASSNAME + ".intent_activity_forgot_pattern";

  /** Separates the current pattern from the new one in the result of changing. */
  public static final String PINSEPERATOR = "##";

  /** Result code when the tries are used up, or the PIN is locked. */
  public static final int RESULT_FAILED = RESULT_FIRST_USER + 1;

  /** {@link IEncrypter#verifyPIN(android.content.Context, char[])} result of a right pattern. */
  private static final int PIN_VERIFIED = 99;
  /** {@link IEncrypter#verifyPIN(android.content.Context, char[])} result when locked. */
  private static final int PIN_LOCKED = 199;

  /** The fewest cells a new pattern must have. */
  private static final int MIN_WIRED_DOTS = 4;

  /** How long a wrong pattern stays before it is cleared, in milliseconds. */
  private static final long DELAY_TIME_TO_RELOAD_LOCK_PATTERN_VIEW = 1000;

  private int mMaxRetries;
  private int mRetryCount = 0;
  private boolean mAutoSave;
  private IEncrypter mEncrypter;
  /** The verified current pattern while changing, empty before. */
  private String mCurrentPattern = "";
  private PatternStage mStage = PatternStage.CONTINUE;

  private TextView mTextInfo;
  private LockPatternView mLockPatternView;
  private View mFooter;
  private Button mBtnCancel;
  private Button mBtnConfirm;

  private final OnPatternListener mPatternListener = new PatternListener(this);
  private final Runnable mClearPatternRunnable = new ClearPatternRunnable(this);

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    mMaxRetries = Settings.Display.getMaxRetries(this);
    mAutoSave = Settings.Security.isAutoSavePattern(this);
    final String encrypterClass = Settings.Security.getEncrypterClass(this);
    if (encrypterClass != null)
    {
      try
      {
        mEncrypter = (IEncrypter) Class.forName(encrypterClass).newInstance();
      }
      catch (Exception e)
      {
        throw new RuntimeException("Cannot create the encrypter " + encrypterClass, e);
      }
    }

    setContentView(R.layout.alp_lock_pattern_activity);
    mTextInfo = (TextView) findViewById(R.id.alp_info);
    mLockPatternView = (LockPatternView) findViewById(R.id.alp_view_lock_pattern);
    mFooter = findViewById(R.id.alp_footer);
    mBtnCancel = (Button) findViewById(R.id.alp_cancel);
    mBtnConfirm = (Button) findViewById(R.id.alp_confirm);

    mLockPatternView.setOnPatternListener(mPatternListener);
    mBtnCancel.setOnClickListener(new CancelClickListener(this));
    mBtnConfirm.setOnClickListener(new ConfirmClickListener(this));

    final String action = getIntent().getAction();
    if (ACTION_CREATE_PATTERN.equals(action))
    {
      mTextInfo.setText(R.string.alp_42447968_msg_draw_an_unlock_pattern);
      mBtnConfirm.setText(R.string.alp_42447968_cmd_continue);
      mBtnConfirm.setEnabled(false);
    }
    else
      if (ACTION_COMPARE_PATTERN.equals(action))
      {
        mTextInfo.setText(R.string.alp_42447968_msg_draw_pattern_to_unlock);
        if (getIntent().hasExtra(EXTRA_INTENT_ACTIVITY_FORGOT_PATTERN))
          mBtnConfirm.setText(R.string.alp_42447968_cmd_forgot_pattern);
        else
          mBtnConfirm.setVisibility(View.GONE);
      }
      else
        if (ACTION_VERIFY_CAPTCHA.equals(action))
        {
          mTextInfo.setText(R.string.alp_42447968_msg_redraw_pattern_to_confirm);
          mBtnConfirm.setVisibility(View.GONE);

          ArrayList<Cell> pattern = getIntent().getParcelableArrayListExtra(EXTRA_PATTERN);
          if (pattern == null)
          {
            pattern = newCaptchaPattern();
            getIntent().putParcelableArrayListExtra(EXTRA_PATTERN, pattern);
          }
          mLockPatternView.setPattern(DisplayMode.Animate, pattern);
        }
        else
          if (ACTION_CHANGE_SAVEDPATTERN.equals(action))
          {
            // the buttons show up once the current pattern is verified
            mTextInfo.setText(R.string.alp_msg_change_savedpattern_orig);
            mBtnConfirm.setText(R.string.alp_42447968_cmd_continue);
            mBtnConfirm.setEnabled(false);
            mFooter.setVisibility(View.GONE);
          }
  }// onCreate

  @Override
  public void onBackPressed()
  {
    finishWithNegativeResult(RESULT_CANCELED);
  }// onBackPressed

  /**
   * Makes a random captcha pattern: each cell next to the one before, so that drawing it passes
   * no other cell.
   */
  private ArrayList<Cell> newCaptchaPattern()
  {
    final ArrayList<Cell> pattern = new ArrayList<Cell>();
    Cell cell = Cell.of((int) (Math.random() * 9));
    pattern.add(cell);
    while (pattern.size() < MIN_WIRED_DOTS)
    {
      final List<Cell> neighbours = new ArrayList<Cell>();
      for (int id = 0; id < 9; id++)
        if (Math.abs(id / 3 - cell.getId() / 3) <= 1 && Math.abs(id % 3 - cell.getId() % 3) <= 1
            && !pattern.contains(Cell.of(id)))
          neighbours.add(Cell.of(id));
      Collections.shuffle(neighbours);
      cell = neighbours.get(0);
      pattern.add(cell);
    }
    return pattern;
  }// newCaptchaPattern

  /** Encrypts a pattern the way {@link PatternHashTask} does. */
  private char[] encryptPattern(List<Cell> pattern)
  {
    if (mEncrypter != null)
      return mEncrypter.encrypt(this, pattern);
    return LockPatternUtils.patternToSha1(pattern).toCharArray();
  }// encryptPattern

  /** Shows a wrong pattern, or gives up when the tries are used up. */
  private void onWrongPattern(int triesLeft)
  {
    mRetryCount++;
    if (triesLeft == PIN_LOCKED || mRetryCount >= mMaxRetries)
    {
      finishWithNegativeResult(RESULT_FAILED);
      return;
    }

    mLockPatternView.setDisplayMode(DisplayMode.Wrong);
    mTextInfo.setText(getString(R.string.alp_42447968_msg_wrong_pattern_x_tries_left, triesLeft));
    mLockPatternView.postDelayed(mClearPatternRunnable, DELAY_TIME_TO_RELOAD_LOCK_PATTERN_VIEW);
  }// onWrongPattern

  /**
   * Checks a pattern with the encrypter.
   *
   * @return {@code true} if it is verified.
   */
  private boolean verifyPattern(char[] pin)
  {
    final int result = mEncrypter.verifyPIN(this, pin);
    if (result == PIN_VERIFIED)
      return true;
    onWrongPattern(result);
    return false;
  }// verifyPattern

  /** Handles a new pattern drawn, first or second time. */
  private void doCheckAndCreatePattern(List<Cell> pattern)
  {
    if (pattern.size() < MIN_WIRED_DOTS)
    {
      mLockPatternView.setDisplayMode(DisplayMode.Wrong);
      mTextInfo.setText(getString(R.string.alp_42447968_msg_connect_x_dots, MIN_WIRED_DOTS));
      mLockPatternView.postDelayed(mClearPatternRunnable, DELAY_TIME_TO_RELOAD_LOCK_PATTERN_VIEW);
      return;
    }

    if (mStage == PatternStage.CONTINUE)
    {
      new PatternHashTask(this, this, pattern).execute();
      return;
    }

    if (Arrays.equals(getIntent().getCharArrayExtra(EXTRA_PATTERN), encryptPattern(pattern)))
    {
      mTextInfo.setText(R.string.alp_42447968_msg_your_new_unlock_pattern);
      mBtnConfirm.setEnabled(true);
    }
    else
    {
      mTextInfo.setText(R.string.alp_42447968_msg_try_again);
      mBtnConfirm.setEnabled(false);
      mLockPatternView.setDisplayMode(DisplayMode.Wrong);
      mLockPatternView.postDelayed(mClearPatternRunnable, DELAY_TIME_TO_RELOAD_LOCK_PATTERN_VIEW);
    }
  }// doCheckAndCreatePattern

  /** Handles a pattern drawn to unlock, or to repeat the captcha. */
  private void doComparePattern(List<Cell> pattern)
  {
    if (ACTION_VERIFY_CAPTCHA.equals(getIntent().getAction()))
    {
      if (pattern.equals(getIntent().getParcelableArrayListExtra(EXTRA_PATTERN)))
        finishWithResultOk(null);
      else
        onWrongPattern(mMaxRetries - mRetryCount - 1);
      return;
    }

    if (verifyPattern(encryptPattern(pattern)))
      finishWithResultOk(null);
  }// doComparePattern

  /** Handles a pattern drawn while changing: the current one first, then the new one. */
  private void doChangePattern(List<Cell> pattern)
  {
    if (mCurrentPattern.length() > 0)
    {
      doCheckAndCreatePattern(pattern);
      return;
    }

    final char[] pin = encryptPattern(pattern);
    if (verifyPattern(pin))
    {
      mCurrentPattern = String.valueOf(pin);
      mFooter.setVisibility(View.VISIBLE);
      mLockPatternView.clearPattern();
      mTextInfo.setText(R.string.alp_msg_change_savedpattern_new);
    }
  }// doChangePattern

  /** Sends a result to the receiver in the intent, if there is one. */
  private void sendResult(int resultCode, Bundle data)
  {
    final ResultReceiver receiver = getIntent().getParcelableExtra(EXTRA_RESULT_RECEIVER);
    if (receiver != null)
      receiver.send(resultCode, data);
  }// sendResult

  /**
   * Finishes with {@link #RESULT_OK}.
   *
   * @param pattern the pattern to hand back, {@code null} for none.
   */
  private void finishWithResultOk(char[] pattern)
  {
    final Intent intent = new Intent();
    final Bundle data = new Bundle();
    if (pattern != null)
    {
      intent.putExtra(EXTRA_PATTERN, pattern);
      data.putCharArray(EXTRA_PATTERN, pattern);
    }
    setResult(RESULT_OK, intent);
    sendResult(RESULT_OK, data);
    finish();
  }// finishWithResultOk

  /**
   * Finishes with a result other than {@link #RESULT_OK}.
   *
   * @param resultCode the result code.
   */
  private void finishWithNegativeResult(int resultCode)
  {
    setResult(resultCode);
    sendResult(resultCode, new Bundle());
    finish();
  }// finishWithNegativeResult

  // Accessors for the listeners and tasks in package unnamed.

  /** @return the pattern view. */
  public static LockPatternView getLockPatternView(LockPatternActivity activity)
  {
    return activity.mLockPatternView;
  }// getLockPatternView

  /** @return the runnable that clears a wrong pattern. */
  public static Runnable getClearPatternRunnable(LockPatternActivity activity)
  {
    return activity.mClearPatternRunnable;
  }// getClearPatternRunnable

  /** @return the info text. */
  public static TextView getTextInfo(LockPatternActivity activity)
  {
    return activity.mTextInfo;
  }// getTextInfo

  /** @return the confirm button. */
  public static Button getBtnConfirm(LockPatternActivity activity)
  {
    return activity.mBtnConfirm;
  }// getBtnConfirm

  /** @return what the confirm button does next. */
  public static PatternStage getStage(LockPatternActivity activity)
  {
    return activity.mStage;
  }// getStage

  /** @return the verified current pattern while changing, empty before. */
  public static String getCurrentPattern(LockPatternActivity activity)
  {
    return activity.mCurrentPattern;
  }// getCurrentPattern

  /** @return the footer with the buttons. */
  public static View getFooter(LockPatternActivity activity)
  {
    return activity.mFooter;
  }// getFooter

  /** @return whether a new pattern is kept in the settings. */
  public static boolean isAutoSave(LockPatternActivity activity)
  {
    return activity.mAutoSave;
  }// isAutoSave

  /** @return the listener of the pattern view. */
  public static OnPatternListener getPatternListener(LockPatternActivity activity)
  {
    return activity.mPatternListener;
  }// getPatternListener

  /** @return the encrypter, {@code null} if none is set. */
  public static IEncrypter getEncrypter(LockPatternActivity activity)
  {
    return activity.mEncrypter;
  }// getEncrypter

  /** Handles a new pattern drawn. */
  public static void doCheckAndCreatePattern(LockPatternActivity activity, List<Cell> pattern)
  {
    activity.doCheckAndCreatePattern(pattern);
  }// doCheckAndCreatePattern

  /** Handles a pattern drawn to unlock, or to repeat the captcha. */
  public static void doComparePattern(LockPatternActivity activity, List<Cell> pattern)
  {
    activity.doComparePattern(pattern);
  }// doComparePattern

  /** Handles a pattern drawn while changing. */
  public static void doChangePattern(LockPatternActivity activity, List<Cell> pattern)
  {
    activity.doChangePattern(pattern);
  }// doChangePattern

  /** Sets what the confirm button does next. */
  public static void setStage(LockPatternActivity activity, PatternStage stage)
  {
    activity.mStage = stage;
  }// setStage

  /** Finishes with {@link #RESULT_OK} and the pattern, {@code null} for none. */
  public static void finishWithResultOk(LockPatternActivity activity, char[] pattern)
  {
    activity.finishWithResultOk(pattern);
  }// finishWithResultOk

  /** Finishes with a result other than {@link #RESULT_OK}. */
  public static void finishWithNegativeResult(LockPatternActivity activity, int resultCode)
  {
    activity.finishWithNegativeResult(resultCode);
  }// finishWithNegativeResult
}// LockPatternActivity
