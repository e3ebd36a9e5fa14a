package unnamed;

import android.widget.TextView;

import com.lorvalia.gtpin.GTDevInfoActivity;
import com.lorvalia.gtpin.R;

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
        view.setText(R.string.text_no_card_status);
    }

    final GTDevInfoActivity activity;
    private final TextView view;
}
