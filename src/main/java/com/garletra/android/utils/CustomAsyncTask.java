/*
 * Base task that shows a non-cancelable please-wait dialog and dismisses it when the task finishes
 * or is cancelled, keeping its own status field. onPreExecute(Context) does not override
 * AsyncTask's no-argument onPreExecute, so it runs only when it is called explicitly with a
 * context. Without that call, no dialog appears and mStatus stays null. doInBackground does no
 * work and returns null, so subclasses supply the actual task.
 */
package com.garletra.android.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.WindowManager;

import unnamed.PleaseWaitDialog;

public class CustomAsyncTask extends AsyncTask<Object, Void, Object> {

    // CustomAsyncTask runs a task asynchronously. It uses a ProgressDialog to indicate the user
    // that asynchronous execution of a task is in progress.

    // ==============================================================================================

    private static final String TAG = CustomAsyncTask.class.getName();

    // ==============================================================================================
    
    public static String getTag() { return TAG; }
    
    // ==============================================================================================
 
    // Application context
    protected Context mContext              = null;
 
    // A dialog used to indicate the user that asynchronous execution of a task is in progress.
    private   ProgressDialog mProgressDialog = null;
    
    // String used to set the text message of the ProgressDialog
    protected String mDialogString           = null;

    // ==============================================================================================

    public CustomAsyncTask() {
        super();
    }

    // ==============================================================================================

    private void dismissDialog() {
        // The null check, together with the reset below, makes a second call do nothing, for
        // example when both onCancelled and onPostExecute paths run.
        if (mProgressDialog != null) {
            try {
                // Dismiss can throw IllegalArgumentException when the dialog's window is no longer
                // attached; that exception is ignored.
                mProgressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // It doesn't matter. Don't state the exception.
            }
            mProgressDialog = null;
        }
    }

    // ==============================================================================================

    @Override
    protected String doInBackground(Object... aParams) {
        Logger.i(TAG, "doInBackground");
        return null;
    }

    // ==============================================================================================

    public boolean mIsCancelled = false;
    /**
     * Kept by hand, separate from AsyncTask.getStatus(). It is null until onPreExecute runs with a
     * non-null context.
     */
    public Status mStatus;
    
    @Override
    protected void onCancelled() {
        Logger.i(TAG, "onCancelled()");
        // FINISHED is set on both cancellation and normal completion; mIsCancelled is what tells
        // the two apart.
        mStatus = AsyncTask.Status.FINISHED;
        mIsCancelled = true;
        dismissDialog();
    }

    // ==============================================================================================

    @Override
    protected void onPostExecute(Object aResult) {
        Logger.i(TAG, "onPostExecute()");
        mStatus = AsyncTask.Status.FINISHED;
        dismissDialog();
    }

    // ==============================================================================================

    protected void onPreExecute(Context aContext) {
        Logger.i(TAG, "onPreExecute(aContext = " + aContext + ")");

        // A null context skips everything here, leaving no dialog and mStatus unchanged.
        if (aContext != null) {
            mContext = aContext;

            mProgressDialog = new PleaseWaitDialog(this, mContext);
            // Not cancelable, so the back key cannot close the dialog; only dismissDialog closes
            // it.
            mProgressDialog.setCancelable(false);

            if (mDialogString == null) {
            	int resId;
            	
            	// The message resource is looked up by name at runtime
            	resId = mContext.getResources().getIdentifier("please_wait", "string", mContext.getPackageName());
            	
            	Logger.i(TAG, "get resource string.please_wait from package " + mContext.getPackageName() + ": " + resId);
            	
                // If the package has no string named please_wait, getIdentifier returns 0 and
                // getString throws Resources.NotFoundException.
                mProgressDialog.setMessage(mContext.getString(resId));
            } else {
                mProgressDialog.setMessage(mDialogString);
            }
            
            try {
                // A BadTokenException from show is ignored, so the status below still becomes
                // RUNNING even without a visible dialog.
                mProgressDialog.show();
            }
            catch (WindowManager.BadTokenException be) {
                // It doesn't matter. Don't state the exception.
            }
            
            mStatus = AsyncTask.Status.RUNNING;
        }
        
    }

    // ==============================================================================================

    public Status status() {
        // Returns the hand-kept field rather than AsyncTask's own status.
        return mStatus;
    }
    
    // ==============================================================================================
}
