package unnamed;

import android.app.ProgressDialog;
import android.content.Context;

import com.garletra.android.utils.CustomAsyncTask;

/**
 * CustomAsyncTask's please-wait dialog: an indeterminate spinner shown while the task runs.
 */
public final class LoadingDialog2 extends ProgressDialog {
    final CustomAsyncTask task;

    public LoadingDialog2(CustomAsyncTask customasynctask, Context context) {
        super(context);
        task = customasynctask;
        setIndeterminate(true);
        setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }
}
