// Stand-in for the Fabric SDK (io.fabric.sdk.android, not served): the kit type that Fabric.with takes.
package io.fabric.sdk.android;

public abstract class Kit {
}
