/*
 * Shared FenceSync that never waits: await returns true at once and close frees nothing.
 */
package app.render;

import com.dc.dcsdk.render.FenceSync;

public final class NoOpAwaitable implements FenceSync {
   public static final NoOpAwaitable INSTANCE = new NoOpAwaitable();

   @Override
   public boolean await() {
      return true;
   }

   @Override
   public void close() {
   }
}
