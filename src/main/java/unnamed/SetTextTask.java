package unnamed;

import android.widget.TextView;

import com.lorvalia.gtpin.GTDevInfoActivity;

public final class SetTextTask
        implements Runnable
{

    public SetTextTask(GTDevInfoActivity paramGTDevInfoActivity, TextView paramTextView)
    {
        activity = paramGTDevInfoActivity;
        view = paramTextView;
    }

    /**
     * Sets a fixed string resource; post this task so the change runs on the UI thread.
     */
    public final void run()
    {
        view.setText(2131361880);
    }

    final GTDevInfoActivity activity;
    private final TextView view;
}
