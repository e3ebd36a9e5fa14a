package com.lorvalia.gtpin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

/**
 * This is a class that making text scrolling
 */


public class ScrollingTextView extends TextView implements Runnable {

    private Scroller scroller;

    /**
     * Milliseconds per pixel of scroll distance.
     */
    private float speed = 15f;

    private boolean continuousScrolling = true;

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public boolean isContinuousScrolling() {
        return continuousScrolling;
    }

    public void setContinuousScrolling(boolean continuousScrolling) {
        this.continuousScrolling = continuousScrolling;
    }


    public ScrollingTextView(Context context) {
        super(context);
        initScroller(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroller(context);
    }

    @Override
    public void run() {
        if (scroller.isFinished()) {
            startScrolling();
        } else {
            // Reposts every frame (16 ms) until the current pass ends, then starts the next one.
            postDelayed(this, 16);
        }

    }

    private void initScroller(Context context) {

        this.scroller = new Scroller(context, new LinearInterpolator());
        setScroller(scroller);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Starts only when idle, so relayouts don't restart a running scroll.
        if (scroller.isFinished()) {
            startScrolling();
        }

    }

    private void startScrolling() {

        // Example: height 100, no padding, line height 20, 10 lines gives fromY -100, toY 300 and
        // duration 4500 ms.
        int fromY = -1 * (this.getHeight() - this.getPaddingBottom() - this.getPaddingTop());
        int toY = (this.getLineHeight() * this.getLineCount()) + (this.getHeight() - this.getPaddingBottom() - this.getPaddingTop());
        int duration = (int) (toY * speed);
        // The fourth argument is a distance, so the scroll runs from -100 to 200. The text enters
        // from below and leaves at the top.
        scroller.startScroll(0, fromY, 0, toY, duration);

        // Without continuous scrolling nothing is posted, and a new pass starts only at the next
        // layout after this one ends.
        if (continuousScrolling) {
            post(this);
        }

    }
}
