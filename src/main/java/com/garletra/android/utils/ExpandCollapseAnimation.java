package com.garletra.android.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

public class ExpandCollapseAnimation extends Animation {

    private View mView;
    private int mTargetHeight;
    
    // Layout parameters of the view that is to be animated
    private LinearLayout.LayoutParams mLayoutParams;
    
    // Animation mode (EXPAND or COLLAPSE)
    private int mMode;
    
    // This animation is used to COLLAPSE the view
    public static final int COLLAPSE = 1;
    
    // This animation is used to EXPAND the view
    public static final int EXPAND = 0;
    
    /**
     * The view's layout params must be LinearLayout.LayoutParams. Its current height becomes the
     * target, which is 0 for a view not yet laid out, so call setHeight before starting.
     */
    public ExpandCollapseAnimation(View v, int duration, int mode) {
        setDuration(duration);
        mView = v;
        mTargetHeight = mView.getHeight();
        
        mLayoutParams = (LinearLayout.LayoutParams) v.getLayoutParams();
        mMode = mode;

        if (mMode == EXPAND) {
            mLayoutParams.height = 0;
        } else {
            mLayoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        }

        v.setVisibility(View.VISIBLE);
    }

    // This method is used to customize the way the animation is being applied to the view
    protected void applyTransformation(float interpolatedTime, Transformation t) {

        super.applyTransformation(interpolatedTime, t);

        // Height follows progress. With a target of 200 at 0.25, expanding gives 50 and collapsing
        // gives 150. Any mode other than EXPAND collapses.
        if (interpolatedTime < 1.0f) {
            if (mMode == EXPAND) {
                mLayoutParams.height = (int) (mTargetHeight * interpolatedTime);
            } else {
                mLayoutParams.height = (int) (mTargetHeight * (1 - interpolatedTime));
            }
            mView.requestLayout();
        } else {
            if (mMode == EXPAND) {
                // WRAP_CONTENT at the end lets the view follow later content changes. A collapsed
                // view is hidden with GONE instead.
                mLayoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                mView.requestLayout();
            } else {
                mView.setVisibility(View.GONE);
            }
        }
    }
    
    // Returns the height of the view
    public int getHeight() {
        return mView.getHeight();
    }
    
    // Sets the target height (height of the view after the animation has finished)
    public void setHeight(int targetHeight) {
        if (targetHeight == 0) {
            // measure(0, 0) passes UNSPECIFIED specs, so the view reports its natural height.
            mView.measure(0, 0);
            mTargetHeight = mView.getMeasuredHeight();
        } else {
            mTargetHeight = targetHeight;
        }
    }
}
