package app.render;

/**
 * A volatile value holder for publishing a value across threads.
 */
public final class VolatileValueHolder {
   /**
    * Volatile makes a value set on one thread visible to get on others, without locks.
    */
   public volatile Object value;

   public final Object get() {
      return this.value;
   }

   public final void clear() {
      this.value = null;
   }

   public final void set(Object value) {
      this.value = value;
   }
}
