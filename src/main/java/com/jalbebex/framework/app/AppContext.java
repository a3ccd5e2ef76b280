/*
 * Keeps one Context in a static field; getContext returns null until setContext runs.
 */
package com.jalbebex.framework.app;

import android.content.Context;

public class AppContext {
   private static Context context;

   public static void setContext(Context appContext) {
      context = appContext;
   }

   public static Context getContext() {
      return context;
   }
}
