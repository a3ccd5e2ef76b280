/*
 * Declares two native static methods, key and iv, each returning a String.
 */
package com.jalbebex.tls;

import android.support.annotation.Keep;

@Keep
public class Utils {

    @Keep
    public native static String key();

    @Keep
    public native static String iv();
}
