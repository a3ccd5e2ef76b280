// Stand-in for Fabric Crashlytics (com.crashlytics.android, not served): a kit that records nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
