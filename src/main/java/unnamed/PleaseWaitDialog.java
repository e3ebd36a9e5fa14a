package unnamed;

import android.app.ProgressDialog;
import android.content.Context;

import com.garletra.android.utils.CustomAsyncTask;

/**
 * CustomAsyncTask's please-wait dialog: an indeterminate spinner shown while the task runs.
 */
public final class PleaseWaitDialog extends ProgressDialog {
    final CustomAsyncTask task;

    public PleaseWaitDialog(CustomAsyncTask task, Context context) {
        super(context);
        this.task = task;
        setIndeterminate(true);
        setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }
}
