// Stand-in for the Fabric SDK (io.fabric.sdk.android, not served): starts no kit and sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static final Fabric INSTANCE = new Fabric();

    private Fabric() {
    }

    /** Starts none of the kits; returns the one instance. */
    public static Fabric with(Context context, Kit... kits) {
        return INSTANCE;
    }
}
