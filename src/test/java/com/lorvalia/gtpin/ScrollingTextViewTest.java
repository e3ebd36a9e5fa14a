/*
 * Checks that the report opened by AboutActivity's button scrolls upward through its view at a
 * steady pace and, once a pass ends, starts again from below. scrollAfter moves the main looper's
 * clock forward, draws the whole window to a bitmap and then reads the report's scroll offset, so
 * every step in the tests is measured after one drawn frame.
 */
package com.lorvalia.gtpin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScrollingTextViewTest {

    private final AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
    private final ScrollingTextView report = about.findViewById(R.id.textView2);

    // Lets the time pass, then draws the screen, as the device does every frame.
    private int scrollAfter(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        View screen = about.getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        return report.getScrollY();
    }

    @Test
    public void theAboutReportScrollsUp() {
        about.findViewById(R.id.button1).performClick();
        assertEquals(View.VISIBLE, report.getVisibility());
        assertTrue(report.getText().toString().contains("MODEL     : "));

        int before = scrollAfter(0);
        // A negative offset means the text starts below the top of the view.
        assertTrue(before < 0);
        // 15 ms a pixel.
        assertEquals(100, scrollAfter(1500) - before, 2);
    }

    @Test
    public void aPassThatEndsStartsAgainFromBelow() {
        about.findViewById(R.id.button1).performClick();
        int last = scrollAfter(0);
        // Forty steps of 500 ms give a pass 20 seconds to end.
        for (int i = 0; i < 40; i++) {
            int now = scrollAfter(500);
            if (now < last) {
                // A drop in offset marks a new pass: it must begin at least the view's height
                // minus 40 pixels below the top, so the text comes in again from the bottom.
                assertTrue(now <= -report.getHeight() + 40);
                return;
            }
            last = now;
        }
        throw new AssertionError("the scroll never started again");
    }
}
