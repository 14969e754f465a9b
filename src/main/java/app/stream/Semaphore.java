/*
 * Counts outstanding operations under one lock, stops admitting new ones once sealed, and tallies
 * how many disposals failed. Callers acquire with tryAcquire, settle each operation through
 * release or finish, and seal when shutting down. snapshot copies all three values together, and
 * its isIdle reports true only when the semaphore is sealed with nothing outstanding.
 */
package app.stream;

import kotlin.Unit;

public final class Semaphore {
   /**
    * Guards every read and write of the three fields below.
    */
   public final Object lock = new Object();
   public boolean sealed;
   public int outstanding;
   public int disposeFailures;

   // Default-argument bridge for release(): bit 0 of the mask means disposeFailed was omitted.
   public static void release$default(Semaphore semaphore, boolean disposeFailed, int mask, Object marker) {
      semaphore.release((mask & 1) != 0 ? false : disposeFailed);
   }

   public final boolean tryAcquire() {
      synchronized (this.lock) {
         boolean acquired;
         // Once sealed, acquisition fails and the count is left unchanged, so operations admitted
         // earlier can still drain to zero.
         if (this.sealed) {
            acquired = false;
         } else {
            ++this.outstanding;
            acquired = true;
         }

         return acquired;
      }
   }

   /**
    * release and finish behave identically: both decrement the count and, if flagged, record a
    * disposal failure.
    */
   public final void release(boolean disposeFailed) {
      this.settle(disposeFailed);
   }

   public final void finish(boolean disposeFailed) {
      this.settle(disposeFailed);
   }

   public final void seal() {
      synchronized (this.lock) {
         this.sealed = true;
         Unit unit = Unit.INSTANCE;
      }
   }

   public final void settle(boolean disposeFailed) {
      synchronized (this.lock) {
         // The floor at zero means an extra settle leaves the count alone but still records a
         // disposal failure if flagged. Example: two acquires, a seal, then three settle(false)
         // calls give outstanding 0 and isIdle true.
         if (this.outstanding > 0) {
            this.outstanding--;
         }
         if (disposeFailed) {
            this.disposeFailures++;
         }

         Unit unit = Unit.INSTANCE;
      }
   }

   public final Snapshot snapshot() {
      synchronized (this.lock) {
         // Reading all three fields under the lock keeps the snapshot consistent with a single
         // moment.
         return new Semaphore.Snapshot(this.sealed, this.outstanding, this.disposeFailures);
      }
   }

   public static final class Snapshot {
      public final boolean sealed;
      public final int outstanding;
      public final int disposeFailures;

      public Snapshot(boolean sealed, int outstanding, int disposeFailures) {
         this.sealed = sealed;
         this.outstanding = outstanding;
         this.disposeFailures = disposeFailures;
      }

      public final int getDisposeFailures() {
         return this.disposeFailures;
      }

      public final boolean isIdle() {
         return this.sealed && this.outstanding == 0;
      }

      @Override
      public boolean equals(Object other) {
         if (this == other) {
            return true;
         } else if (!(other instanceof Semaphore.Snapshot)) {
            return false;
         } else {
            Semaphore.Snapshot snapshot = (Semaphore.Snapshot)other;
            if (this.sealed != snapshot.sealed) {
               return false;
            } else if (this.outstanding != snapshot.outstanding) {
               return false;
            } else {
               return this.disposeFailures == snapshot.disposeFailures;
            }
         }
      }

      @Override
      public int hashCode() {
         return (Boolean.hashCode(this.sealed) * 31 + Integer.hashCode(this.outstanding)) * 31 + Integer.hashCode(this.disposeFailures);
      }

      @Override
      public String toString() {
         return "Snapshot(sealed=" + this.sealed + ", outstanding=" + this.outstanding + ", disposeFailures=" + this.disposeFailures + ")";
      }
   }
}
