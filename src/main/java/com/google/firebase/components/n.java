/*
 * Dispatches events to handlers registered per event type, each running on its own executor.
 * Events published before a() runs are held in a queue; a() hands them out in order, and after
 * that publishing dispatches at once.
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.ab;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

class n implements com.google.firebase.a.c_2, com.google.firebase.a.d_2 {
   /**
    * Keyed by the event's type as given by event.a().
    */
   private final Map<Class<?>, ConcurrentHashMap<com.google.firebase.a.b_2<Object>, Executor>> a = new HashMap<>();
   /** Events queued until {@link #a()} runs; null once they have been delivered. */
   private Queue<com.google.firebase.a.a_2<?>> b = new ArrayDeque<>();
   private final Executor c;

   n(Executor executor) {
      this.c = executor;
   }

   public void a(com.google.firebase.a.a_2<?> event) {
      ab.a(event);
      // The null check and the add share the lock with a(), so an event is either queued before
      // the swap or dispatched directly, never lost.
      synchronized(this) {
         if (this.b != null) {
            this.b.add(event);
            return;
         }
      }

      Iterator iterator = this.b(event).iterator();

      while(iterator.hasNext()) {
         Entry entry = (Entry)iterator.next();
         ((Executor)entry.getValue()).execute(() -> ((com.google.firebase.a.b_2)entry.getKey()).a(event));
      }

   }

   private synchronized Set<Entry<com.google.firebase.a.b_2<Object>, Executor>> b(com.google.firebase.a.a_2<?> event) {
      Map handlers = this.a.get(event.a());
      return (Set<Entry<com.google.firebase.a.b_2<Object>, Executor>>) (handlers == null ? Collections.emptySet() : handlers.entrySet());
   }

   /**
    * Takes the queue under the lock and sets it to null, so a second call finds nothing and each
    * queued event is replayed through the direct path once.
    */
   final void a() {
      Queue pending = null;
      synchronized(this) {
         if (this.b != null) {
            pending = this.b;
            this.b = null;
         }
      }

      if (pending != null) {
         Iterator iterator = pending.iterator();

         while(iterator.hasNext()) {
            com.google.firebase.a.a_2 event = (com.google.firebase.a.a_2)iterator.next();
            this.a(event);
         }
      }

   }
}
