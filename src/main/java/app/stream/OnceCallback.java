/*
 * Holds one value and passes it to the callback at most once. take swaps the stored value for null
 * atomically, so only the first fire or take gets it, even with concurrent callers. Every later
 * fire does nothing.
 */
package app.stream;

import java.util.concurrent.atomic.AtomicReference;

import kotlin.jvm.functions.Function1;

public final class OnceCallback {
   public final Function1 callback;
   public final AtomicReference pending;

   public OnceCallback(Object value, Function1 callback) {
      value.getClass();
      callback.getClass();
      this.callback = callback;
      this.pending = new AtomicReference(value);
   }

   public final void fire() {
      Object value = this.take();
      if (value != null) {
         this.callback.invoke(value);
      }
   }

   public final Object take() {
      return this.pending.getAndSet((Object)null);
   }
}
