package com.jalbebex.smartNursery.view;

import android.os.Bundle;
import android.os.ResultReceiver;

/**
 * Receives the result of an InputMethodManager show/hide request. The result is delivered on the
 * binder thread (no handler), so the caller may wait for it on its own thread.
 */
public class IMMResult extends ResultReceiver {

    private static final long TIMEOUT_MS = 500;

    private int result = -1;
    private boolean received = false;

    public IMMResult() {
        super(null);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        synchronized (this) {
            result = resultCode;
            received = true;
            notifyAll();
        }
    }

    /**
     * Waits up to half a second for the result; -1 when none arrived.
     */
    public int waitForResult() {
        synchronized (this) {
            long end = System.currentTimeMillis() + TIMEOUT_MS;
            while (!received) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            return result;
        }
    }
}
