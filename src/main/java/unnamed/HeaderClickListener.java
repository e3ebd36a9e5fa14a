package unnamed;

import android.view.View;
import android.widget.LinearLayout;

import com.garletra.android.utils.SliderExpandable;

/**
 * A tap on the slider's header expands or collapses its second part, as its button does.
 */
public final class HeaderClickListener implements View.OnClickListener {
    final ExpandCollapseClickListener expandCollapse;

    public HeaderClickListener(SliderExpandable slider, LinearLayout layout) {
        expandCollapse = new ExpandCollapseClickListener(slider, layout);
    }

    @Override
    public void onClick(View view) {
        expandCollapse.onClick(view);
    }
}
