/*
 * Handle for an initialization request that can be cancelled once. cancel drops the stored
 * callback and cancels any stored Future with interruption. close simply delegates to cancel.
 */
package app.install;

import com.installplus.sdk.android.InstallPlusSdk;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class CancellableInit implements InstallPlusSdk.InitializationHandle {
      public final AtomicBoolean cancelled = new AtomicBoolean(false);
      public final AtomicReference<InstallPlusSdk.InitializationCallback> callback;
      public final AtomicReference<Future<?>> future;

      public CancellableInit(InstallPlusSdk.InitializationCallback callback) {
         this.callback = new AtomicReference(callback);
         this.future = new AtomicReference();
      }

      @Override
      public void cancel() {
         // compareAndSet lets only the first cancel or close do the work; later calls do nothing.
         if (this.cancelled.compareAndSet(false, true)) {
            this.callback.getAndSet(null);
            // getAndSet takes the future out, so it is cancelled at most once and not kept
            // afterwards.
            Future pending = this.future.getAndSet(null);
            if (pending != null) {
               pending.cancel(true);
            }

         }
      }

      @Override
      public void close() {
         this.cancel();
      }
   }
