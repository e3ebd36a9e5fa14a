/*
 * Toggles a slider's layout between collapsed (state 0) and expanded (state 1) on each click. It
 * reads the slider's state, builds an expand or collapse animation of duration 300 on the layout,
 * flips the state and starts the animation.
 */
package unnamed;

import android.view.View;
import android.widget.LinearLayout;

import com.garletra.android.utils.ExpandCollapseAnimation;
import com.garletra.android.utils.SliderExpandable;

/**
 * Expands the slider's second part when it is collapsed (state 0) and collapses it when it is
 * expanded (state 1), through ExpandCollapseAnimation.
 */
public final class ExpandCollapseClickListener implements View.OnClickListener {
    final SliderExpandable slider;
    final LinearLayout layout;

    public ExpandCollapseClickListener(SliderExpandable slider, LinearLayout layout) {
        this.slider = slider;
        this.layout = layout;
    }

    @Override
    public void onClick(View view) {
        ExpandCollapseAnimation animation;
        if (SliderExpandable.getState(slider) == 0) {
            animation = new ExpandCollapseAnimation(layout, 300, ExpandCollapseAnimation.EXPAND);
            // Only the expand is given a starting height, 0; the collapse branch sets none.
            animation.setHeight(0);
            // The state flips as soon as the click is handled, so a second tap during the
            // animation takes the other branch.
            SliderExpandable.setState(slider, 1);
        } else {
            animation = new ExpandCollapseAnimation(layout, 300, ExpandCollapseAnimation.COLLAPSE);
            SliderExpandable.setState(slider, 0);
        }
        animation.setAnimationListener(new EmptyAnimationListener(this));
        layout.startAnimation(animation);
    }
}
