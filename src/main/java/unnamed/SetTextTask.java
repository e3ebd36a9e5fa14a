/*
 * Runnable that sets the given text view's text to the no-card status string resource; run it on
 * the UI thread, since Android views may only be changed there.
 */
package unnamed;

import android.widget.TextView;

import com.lorvalia.gtpin.GTDevInfoActivity;
import com.lorvalia.gtpin.R;

public final class SetTextTask
        implements Runnable
{

    public SetTextTask(GTDevInfoActivity activity, TextView view)
    {
        this.activity = activity;
        this.view = view;
    }

    public final void run()
    {
        view.setText(R.string.text_no_card_status);
    }

    final GTDevInfoActivity activity;
    private final TextView view;
}
