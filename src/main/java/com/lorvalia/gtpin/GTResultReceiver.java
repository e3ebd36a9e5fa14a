package com.lorvalia.gtpin;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Forwards results to the receiver set by setReceiver(); results arriving while none is set are
 * dropped.
 */
public class GTResultReceiver extends ResultReceiver {
    private GTResultReceiver$Receiver receiver;

    public GTResultReceiver(
            Handler handler) {
        super(handler);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (receiver != null) {
            receiver.onReceiveResult(resultCode, resultData);
        }
    }

    /**
     * Passing null detaches, and later results are ignored.
     */
    public void setReceiver(GTResultReceiver$Receiver receiver) {
        this.receiver = receiver;
    }

}
