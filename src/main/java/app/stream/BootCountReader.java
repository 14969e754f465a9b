/*
 * Exposes a Clock whose elapsed time comes from the shared realtime clock and whose preferred rate
 * is the device's global boot count, read through the application's content resolver.
 */
package app.stream;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import kotlin.Result;
import kotlin.ResultKt;

public final class BootCountReader implements Clock {
   public final ContentResolver resolver;

   public BootCountReader(Context context) {
      this.resolver = context.getApplicationContext().getContentResolver();
   }

   @Override
   public long elapsedRealtimeMs() {
      return Clock.RealtimeClock.INSTANCE.elapsedRealtimeMs();
   }

   @Override
   public Integer getPreferredRate() {
      Object result;
      try {
         // A missing setting yields -1, and any thrown error becomes a failure result, so both
         // cases end as null below.
         result = Settings.Global.getInt(this.resolver, "boot_count", -1);
      } catch (Throwable error) {
         result = ResultKt.createFailure(error);
      }

      Integer bootCount = (Integer)(result instanceof Result.Failure ? null : result);
      if (bootCount != null && bootCount >= 0) {
         return bootCount;
      } else {
         return null;
      }
   }
}
