/*
 * Throws an IOException whose message is the prefix followed by the code, without a checked throws
 * clause.
 */
package stream;

import java.io.IOException;

public final class Exceptions {
   public static final void throwIoError(final String prefix, final int code) {
      try {
         throw new IOException(prefix + code);
      } catch (Throwable error) {
         // The call inside sneakyThrow never returns, so this throw statement only satisfies
         // Java's flow rules.
         throw sneakyThrow(error);
      }
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
