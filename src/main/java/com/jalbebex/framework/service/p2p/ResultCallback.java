/*
 * Reports one asynchronous result; in the shown callers a failure passes a non-null Throwable and
 * a null response.
 */
package com.jalbebex.framework.service.p2p;

public interface ResultCallback<T> {
    void onResult(Throwable t, T response);
}
