/*
 * Holds a one-shot outcome, either a result or a failure, that other threads can block on. Every
 * field is guarded by monitor. complete sets done, result and failure on the first call only and
 * wakes all threads waiting in await. It then runs the registered callbacks with the same pair
 * after leaving the lock. await returns the stored result or throws the stored failure, and isDone
 * only reads the flag.
 */
package app.install;

import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

import kotlin.jvm.functions.Function2;

import kotlin.Unit;

public final class BlockingResult {
      public final Object monitor = new Object();
      /**
       * Holds Function2 callbacks taking (result, failure); complete copies and clears this list,
       * so complete never runs a callback twice.
       */
      public final ArrayList callbacks = new ArrayList();
      public boolean done;
      public Object result;
      public Exception failure;

      public final boolean isDone() {
         Object lock = this.monitor;
         synchronized (lock) {
            return this.done;
         }
      }

      // Blocks until completed; a null timeout waits without limit.
      public final Object await(Long timeoutMillis) {
         try {
            Object value;
            synchronized (this.monitor) {
               if (timeoutMillis == null) {
                  while (!this.done) {
                     // The loop re-checks done, so a spurious wakeup goes back to waiting.
                     this.monitor.wait();
                  }
               } else {
                  // The deadline is in nanoseconds; e.g. timeoutMillis 250 gives now + 250,000,000
                  // ns.
                  long deadline = System.nanoTime() + timeoutMillis * 1000000L;

                  while (!this.done) {
                     // Integer division truncates to whole milliseconds, so under 1 ms left counts
                     // as 0 and throws instead of calling wait(0), which would wait without limit.
                     long remainingMillis = (deadline - System.nanoTime()) / 1000000L;
                     if (remainingMillis <= 0L) {
                        throw new TimeoutException("await timed out");
                     }

                     this.monitor.wait(remainingMillis);
                  }
               }

               Exception failure = this.failure;
               if (failure != null) {
                  throw failure;
               }

               value = this.result;
            }

            return value;
         } catch (Throwable thrown) {
            // Any throwable, including the TimeoutException and the stored failure, leaves
            // unwrapped.
            throw sneakyThrow(thrown);
         }
      }

      public final boolean complete(Object r, Exception e) {
         ArrayList snapshot;
         synchronized (this.monitor) {
            // The first completion wins; later calls change nothing and return false.
            if (this.done) {
               return false;
            }

            this.done = true;
            this.result = r;
            this.failure = e;
            // Copying under the lock and invoking afterwards lets callbacks run without holding
            // monitor.
            snapshot = new ArrayList(this.callbacks);
            this.callbacks.clear();
            this.monitor.notifyAll();
            Unit unit = Unit.INSTANCE;
         }

         for (Object c : snapshot) {
            ((Function2) c).invoke(r, e);
         }

         return true;
      }

      // Rethrows checked exceptions without declaring them.
      private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
