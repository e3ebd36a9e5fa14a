/*
 * Shows the first-run message in a long, vertically centred toast built from a custom layout, then
 * posts the given callback to the activity's UI handler. Toast.show only queues the toast, so
 * posting the callback does not wait for the toast to disappear.
 */
package unnamed;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvalia.gtpin.GTDevInfoActivity;
import com.lorvalia.gtpin.R;

public final class ToastThenPostTask implements Runnable {
    final GTDevInfoActivity activity;
	private final Runnable callback;

    public ToastThenPostTask(GTDevInfoActivity activity, Runnable callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public final void run() {
        View view = activity.getLayoutInflater().inflate(R.layout.toast_first_run, null);
        ((TextView)view.findViewById(R.id.toast_text)).setText(R.string.first_run_toast);
        Toast toast = new Toast(activity.getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(view);
        toast.show();

        GTDevInfoActivity.getUiHandler(activity).post(callback);
    }
}
