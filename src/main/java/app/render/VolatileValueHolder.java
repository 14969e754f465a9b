package app.render;

/**
 * A volatile value holder for publishing a value across threads.
 */
public final class VolatileValueHolder<T> {
   /**
    * Volatile makes a value set on one thread visible to get on others, without locks.
    */
   public volatile T value;

   public final T get() {
      return this.value;
   }

   public final void clear() {
      this.value = null;
   }

   public final void set(T value) {
      this.value = value;
   }
}
