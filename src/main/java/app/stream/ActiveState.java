package app.stream;

public final class ActiveState {
   /**
    * Volatile, so getState reads without taking the lock.
    */
   public volatile int state;
   public volatile boolean active;

   public final int getState() {
      return this.state;
   }

   public final void setActive(boolean active) {
      this.active = active;
   }

   // A changed state is accepted only when it equals 1 while active, or 0 while inactive.
   public final synchronized boolean compareAndSetState(int newState) {
      // Setting the current value again always succeeds.
      if (newState != this.state) {
         // e.g. while active, 1 is accepted and 0 refused.
         if (newState != (this.active ? 1 : 0)) {
            return false;
         }
         this.state = newState;
      }
      return true;
   }
}
