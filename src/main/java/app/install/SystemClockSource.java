/*
 * A SdkComponent with one shared instance, created in the static initializer.
 */
package app.install;

public final class SystemClockSource implements SdkComponent {
   public static final SystemClockSource INSTANCE;

   static {
      SystemClockSource instance = new SystemClockSource();
      INSTANCE = instance;
   }
}
