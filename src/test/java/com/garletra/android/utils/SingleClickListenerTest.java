/*
 * Checks that SingleClickListener passes a click on to onOneClick only after more than 2000 ms of
 * the looper's clock have passed since the last counted click. The clicks are counted at 3000 ms,
 * dropped at 3000 ms and 5000 ms, and counted again at 5001 ms.
 */
package com.garletra.android.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SingleClickListenerTest {

    @Test
    public void aSecondClickWithinTwoSecondsIsIgnored() {
        Button button = new Button(Robolectric.buildActivity(Activity.class).setup().get());
        // A one-element array lets the anonymous listener update the count, since it can only
        // capture effectively final locals.
        final int[] clicks = {0};
        button.setOnClickListener(new SingleClickListener() {
            @Override
            public void onOneClick(View view) {
                clicks[0]++;
            }
        });
        // A device has been up for more than 2 s; the host's clock starts near 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        button.performClick();
        button.performClick();
        assertEquals(1, clicks[0]);

        // Now at 5000 ms, exactly 2000 ms after the counted click, and still dropped, so the bound
        // is strict.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        button.performClick();
        assertEquals(1, clicks[0]);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        button.performClick();
        assertEquals(2, clicks[0]);
    }
}
