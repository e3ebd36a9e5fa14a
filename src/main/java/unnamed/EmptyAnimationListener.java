/*
 * Animation listener whose three callbacks all do nothing; it keeps a reference to the
 * ExpandCollapseClickListener passed to its package-private constructor but reads nothing from it.
 */
package unnamed;

import android.view.animation.Animation;

final class EmptyAnimationListener implements Animation.AnimationListener {
    final ExpandCollapseClickListener owner;

    EmptyAnimationListener(ExpandCollapseClickListener owner) {
        this.owner = owner;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }
}
