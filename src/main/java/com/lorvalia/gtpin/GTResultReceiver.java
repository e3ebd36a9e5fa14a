/*
 * Passes results delivered to this ResultReceiver on to whatever Receiver callback is set; a
 * result that arrives while no callback is set is dropped.
 */
package com.lorvalia.gtpin;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class GTResultReceiver extends ResultReceiver {
    public interface Receiver {
        public void onReceiveResult(int resultCode, Bundle resultData);
    }

    private Receiver receiver;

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
     * The callback can be replaced or cleared at any time.
     */
    public void setReceiver(Receiver receiver) {
        this.receiver = receiver;
    }

}
