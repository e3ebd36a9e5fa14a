/*
 * Drops clicks that arrive within 2000 ms of the last accepted one, timed with elapsedRealtime,
 * and passes the rest to onOneClick, which subclasses override.
 */
package com.garletra.android.utils;

import android.os.SystemClock;
import android.view.View;

public class SingleClickListener implements View.OnClickListener {
    private long lastClickTime = 0;
    private final long intervalMillis;

    public  SingleClickListener() {
        intervalMillis = 2000;
    }

    public void onOneClick(View view) {

    }

    @Override
    public void onClick(View view) {
        // Example: after a click accepted at 10000 ms, a click at 12000 is ignored because 2000 is
        // not greater than 2000, and one at 12001 passes.
        if(SystemClock.elapsedRealtime() - lastClickTime > intervalMillis) {
            lastClickTime = SystemClock.elapsedRealtime();
            onOneClick(view);
        }
    }
}
