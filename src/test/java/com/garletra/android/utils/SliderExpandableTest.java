/*
 * Checks SliderExpandable through its own layout. The title and message land in domainTxt and
 * headerText, and the second header starts gone. A click on headerLayout1 shows it, a click on
 * btn_layout2 hides it, and a further click shows it again. The second test drives
 * ExpandCollapseAnimation by hand to check that the height it sets follows the progress linearly.
 */
package com.garletra.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrotro.android.utils.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SliderExpandableTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void theHeaderAndTheButtonExpandAndCollapseTheMessage() {
        SliderExpandable slider = new SliderExpandable(activity);
        activity.setContentView(slider);
        slider.setSliderTitle("example.com");
        slider.setSliderMessage("Registered on this card");
        View second = slider.findViewById(R.id.headerLayout2);
        assertEquals("example.com", text(slider, R.id.domainTxt));
        assertEquals("Registered on this card", text(slider, R.id.headerText));
        assertEquals(View.GONE, second.getVisibility());

        slider.findViewById(R.id.headerLayout1).performClick();
        // Lets the main looper run what the click posted, so the asserts see the state after the
        // change.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, second.getVisibility());
        // Once expanded, the height is WRAP_CONTENT rather than a fixed pixel value, and the
        // layout still gave the view a nonzero height.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, second.getLayoutParams().height);
        assertTrue(second.getHeight() > 0);

        slider.findViewById(R.id.btn_layout2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, second.getVisibility());

        slider.findViewById(R.id.headerLayout1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, second.getVisibility());
    }

    @Test
    public void midwayTheHeightFollowsTheProgress() {
        LinearLayout parent = new LinearLayout(activity);
        View view = new View(activity);
        // Width 100 and height 0 give the view layout params that the animation can change.
        parent.addView(view, new LinearLayout.LayoutParams(100, 0));

        for (int mode : new int[] {ExpandCollapseAnimation.EXPAND, ExpandCollapseAnimation.COLLAPSE}) {
            ExpandCollapseAnimation animation = new ExpandCollapseAnimation(view, 400, mode);
            animation.setHeight(200);
            animation.setInterpolator(new LinearInterpolator());
            animation.setStartTime(0);
            // With start time 0, the 400 as duration and a linear interpolator, time 100 is
            // progress 100/400 = 0.25. EXPAND to 200 gives 0.25 × 200 = 50; COLLAPSE from 200
            // gives 200 − 50 = 150.
            animation.getTransformation(100, new Transformation());
            assertEquals(mode == ExpandCollapseAnimation.EXPAND ? 50 : 150, view.getLayoutParams().height);
        }
    }
}
