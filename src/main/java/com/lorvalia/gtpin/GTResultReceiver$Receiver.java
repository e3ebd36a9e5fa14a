package com.lorvalia.gtpin;

import android.os.Bundle;

    /**
     * Called through GTResultReceiver on the Handler given to its constructor.
     */
    public interface GTResultReceiver$Receiver {
        public void onReceiveResult(int resultCode, Bundle resultData);
    }
