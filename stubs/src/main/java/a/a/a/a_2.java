// Stand-in for an unidentified SDK that the app starts as a.a.a.a_2 (not served): its start reports success at once.
package a.a.a;

import android.content.Context;

import a.a.a.a.b_2;

public class a_2 {

    private a_2() {
    }

    /** Starts the SDK for the given context; this stand-in has nothing to start and calls back a(). */
    public static void a(Context context, b_2 callback) {
        if (callback != null) {
            callback.a();
        }
    }
}
