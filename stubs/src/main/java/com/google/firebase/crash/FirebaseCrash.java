// Stand-in for firebase-crash (com.google.firebase.crash, not served): reports and logs go nowhere.
package com.google.firebase.crash;

public class FirebaseCrash {

    private FirebaseCrash() {
    }

    /** Records nothing. */
    public static void report(Throwable throwable) {
    }

    /** Records nothing. */
    public static void log(String message) {
    }
}
