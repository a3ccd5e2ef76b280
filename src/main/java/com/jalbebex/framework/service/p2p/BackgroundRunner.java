/*
 * Runs a Runnable on AsyncTask's shared thread pool, off the calling thread, so several submitted
 * tasks may run at once and in any order.
 */
package com.jalbebex.framework.service.p2p;

import android.os.AsyncTask;

public class BackgroundRunner {
    public static AsyncTask<Void, Void, Void> runInBackground(final Runnable runnable) {
        return new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                runnable.run();
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
