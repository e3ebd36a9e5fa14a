package com.haibison.android.lockpattern.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.haibison.android.lockpattern.R;

/**
 * An {@link AsyncTask} that shows a progress dialog while it runs, if it runs for longer than a
 * short delay.
 *
 * @param <Params> see {@link AsyncTask}.
 * @param <Progress> see {@link AsyncTask}.
 * @param <Result> see {@link AsyncTask}.
 */
public abstract class LoadingDialog<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
  /** The time to wait before the dialog is shown, in milliseconds. */
  private static final long DELAY_TIME_TO_SHOW_DIALOG = 500;

  private final ProgressDialog mDialog;
  private final Handler mHandler = new Handler();
  private final Runnable mShowDialog = new Runnable()
  {
    @Override
    public void run()
    {
      mDialog.show();
    }// run
  };

  /**
   * Creates object.
   *
   * @param context the context to show the dialog in.
   * @param cancelable whether the dialog can be cancelled by the user.
   */
  public LoadingDialog(Context context, boolean cancelable)
  {
    mDialog = new ProgressDialog(context);
    mDialog.setMessage(context.getString(R.string.alp_42447968_loading));
    mDialog.setIndeterminate(true);
    mDialog.setCancelable(cancelable);
  }// constructor

  @Override
  protected void onPreExecute()
  {
    mHandler.postDelayed(mShowDialog, DELAY_TIME_TO_SHOW_DIALOG);
  }// onPreExecute

  @Override
  protected void onPostExecute(Result result)
  {
    dismissDialog();
  }// onPostExecute

  @Override
  protected void onCancelled()
  {
    dismissDialog();
  }// onCancelled

  private void dismissDialog()
  {
    mHandler.removeCallbacks(mShowDialog);
    if (mDialog.isShowing())
      mDialog.dismiss();
  }// dismissDialog
}// LoadingDialog
