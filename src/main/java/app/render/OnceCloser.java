/*
 * Wraps a value with a cleanup function, and a private lock guards the closed flag and the hold
 * count.
 */
package app.render;

import kotlin.jvm.functions.Function1;

/**
 * Closes once; the callback runs only when no holds remain at close time.
 */
public final class OnceCloser<T> implements AutoCloseable {
   public int holdCount;
   public boolean closed;
   public final T value;
   public final Function1<? super T, ?> onClose;
   public final Object lock;

   public OnceCloser(T value, Function1<? super T, ?> onClose) {
      super();
      this.value = value;
      this.onClose = onClose;
      this.lock = new Object();
   }

   @Override
   public void close() {
      boolean shouldInvoke;
      synchronized(this.lock) {
         if (this.closed) {
            return;
         }

         shouldInvoke = true;
         this.closed = true;
         // A nonzero hold count still marks the closer closed but skips the cleanup.
         if (this.holdCount != 0) {
            shouldInvoke = false;
         }
      }

      // The cleanup runs after the lock is released, so no lock is held while it runs.
      if (shouldInvoke) {
         this.onClose.invoke(this.value);
      }

   }
}
