/*
 * Serializes tasks over a shared ExecutorService. execute wraps each task so that when it
 * finishes, even by throwing, scheduleNext hands the next queued task to the pool. running marks
 * that a task has been handed off, and both it and the queue are guarded by the queue's monitor.
 */
package app.install;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import kotlin.Unit;

// Runs submitted tasks one at a time on the backing pool, in submission order.
public final class SerialExecutor implements Executor {
      public final ExecutorService pool;
      public final ArrayDeque queue;
      /**
       * True from handing a task to the pool until scheduleNext finds the queue empty; guarded by
       * queue.
       */
      public boolean running;

      public SerialExecutor(ExecutorService pool) {
         this.pool = pool;
         this.queue = new ArrayDeque();
      }

      public static final void runAndNext(Runnable task, SerialExecutor executor) {
         try {
            task.run();
         } finally {
            // finally keeps the chain moving when a task throws; without it running would stay
            // true and later tasks would never start.
            executor.scheduleNext();
         }

      }

      public final void scheduleNext() {
         synchronized (this.queue) {
            Runnable next = (Runnable) this.queue.poll();
            if (next != null) {
               this.running = true;
               try {
                  this.pool.execute(next);
               } catch (RejectedExecutionException e) {
                  // The pool no longer accepts work; drop everything still queued.
                  this.queue.clear();
                  this.running = false;
               }
               return;
            }

            this.running = false;
         }
      }

      @Override
      public void execute(Runnable r) {
         // Checked before queuing, so work submitted after shutdown is rejected at once; a
         // shutdown after this check surfaces in scheduleNext, which drops the queue.
         if (this.pool.isShutdown()) {
            throw new RejectedExecutionException("lane backing pool is shut down");
         } else {
            ArrayDeque queue = this.queue;
            synchronized (queue) {
               queue.add((Runnable) () -> runAndNext(r, this));
               // Starts a hand-off only when nothing is running; otherwise the running task's
               // runAndNext picks this one up later.
               if (!this.running) {
                  this.scheduleNext();
               }

               Unit unit = Unit.INSTANCE;
            }
         }
      }
   }
