package unnamed;

import android.view.View;
import android.widget.LinearLayout;

import com.garletra.android.utils.SliderExpandable;

/**
 * A tap on the slider's header expands or collapses its second part, as its button does.
 */
public final class HeaderClickListener implements View.OnClickListener {
    final AnimationHost host;

    public HeaderClickListener(SliderExpandable sliderexpandable, LinearLayout linearlayout) {
        host = new AnimationHost(sliderexpandable, linearlayout);
    }

    @Override
    public void onClick(View view) {
        host.onClick(view);
    }
}
