/*
 * Holds one build flag, enabled, fixed to false.
 */
package com.jalbebex.framework;

public final class BuildFlags {
   public static final Boolean enabled = false;
}
