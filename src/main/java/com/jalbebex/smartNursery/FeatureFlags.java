/*
 * Holds app-wide constant switches; DEBUG is set to false.
 */
package com.jalbebex.smartNursery;

public final class FeatureFlags {
    public static final Boolean DEBUG = false;
}
