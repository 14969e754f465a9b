/*
 * Process-wide logger that sends each message to the platform log, to a local log cache, or to
 * both. A level runs from 0 for verbose to 4 for error. It prints only when the global minimum
 * level allows it, and it writes to the cache only when LocalLogManager accepts that level. A
 * throwable's stack trace is appended once, before either output.
 */
package app.stream;

import android.util.Log;

import kotlin.ExceptionsKt;
import kotlin.Result;
import kotlin.ResultKt;

public final class Logger {
   public static final Logger INSTANCE = new Logger();

   public final String formatMessage(String message, Throwable throwable) {
      if (throwable == null) {
         return message;
      }

      Object trace;
      // If getStackTraceString throws, the failure is kept as a Result.Failure marker instead of
      // escaping.
      try {
         Result.Companion companion = Result.Companion;
         trace = Log.getStackTraceString(throwable);
      } catch (Throwable failure) {
         Result.Companion companion = Result.Companion;
         trace = ResultKt.createFailure(failure);
      }

      // Fall back to the platform-independent trace if Log could not format it
      return message + "\n" + String.valueOf(trace instanceof Result.Failure ? ExceptionsKt.stackTraceToString(throwable) : trace);
   }

   /**
    * A level passes when either output would take it, so a message hidden from the platform log
    * can still reach the cache.
    */
   public final boolean isLoggable(int level) {
      boolean loggable;
      if (getMinLevel() <= level || LocalLogManager.INSTANCE.shouldLog(level, CacheName.MAIN)) {
         loggable = true;
      } else {
         loggable = false;
      }

      return loggable;
   }

   public final void log(int level, String tag, String message, Throwable throwable) {
      if (this.isLoggable(level)) {
         this.dispatchLog(CacheName.MAIN, level, tag, message, throwable, true);
      }
   }

   public static void log$default(Logger logger, int level, String tag, String message, Throwable throwable, int mask, Object marker) {
      // Bit 8 marks the throwable as omitted, which makes it null.
      if ((mask & 8) != 0) {
         throwable = null;
      }

      logger.log(level, tag, message, throwable);
   }

   public static final void verbose(String tag, String message) {
      tag.getClass();
      message.getClass();
      log$default(INSTANCE, 0, tag, message, (Throwable)null, 8, (Object)null);
   }

   public static final void debug(String tag, String message) {
      tag.getClass();
      message.getClass();
      log$default(INSTANCE, 1, tag, message, (Throwable)null, 8, (Object)null);
   }

   public static final void info(String tag, String message) {
      tag.getClass();
      message.getClass();
      log$default(INSTANCE, 2, tag, message, (Throwable)null, 8, (Object)null);
   }

   public static final void warn(String tag, String message) {
      tag.getClass();
      message.getClass();
      log$default(INSTANCE, 3, tag, message, (Throwable)null, 8, (Object)null);
   }

   public static final void error(String tag, String message) {
      tag.getClass();
      message.getClass();
      log$default(INSTANCE, 4, tag, message, (Throwable)null, 8, (Object)null);
   }

   public static final void errorWithThrowable(String tag, String message, Throwable throwable) {
      tag.getClass();
      message.getClass();
      INSTANCE.log(4, tag, message, throwable);
   }

   /**
    * This is the lower of the log level and a cap: 1 while pending, otherwise 5. For example, a
    * level of 3 gives 1 while pending and 3 otherwise. A result of 5 prints nothing.
    */
   public static final int getMinLevel() {
      SdkGlobalSettings state = SdkGlobalSettings.INSTANCE;
      int cap;
      if (state.isPending()) {
         cap = 1;
      } else {
         cap = 5;
      }

      return Math.min(state.getLogLevel(), cap);
   }

   public static final boolean isDebugEnabled() {
      return INSTANCE.isLoggable(1);
   }

   public final void dispatchLog(CacheName cache, int level, String tag, String message, Throwable throwable, boolean toLogcat) {
      cache.getClass();
      tag.getClass();
      message.getClass();
      boolean printToLogcat;
      // The platform log and the cache are decided independently. The message is formatted only
      // when at least one of them will receive it.
      if (toLogcat && getMinLevel() <= level) {
         printToLogcat = true;
      } else {
         printToLogcat = false;
      }

      boolean writeToCache = LocalLogManager.INSTANCE.shouldLog(level, cache);
      if (printToLogcat || writeToCache) {
         message = this.formatMessage(message, throwable);
         if (printToLogcat) {
            try {
               // Level 0 maps to verbose, 1 to debug, 2 to info, 3 to warn, and any other value to
               // error. Anything Log throws is caught, so a logging call never throws to its
               // caller.
               if (level == 0) {
                  Log.v(tag, message);
               } else if (level == 1) {
                  Log.d(tag, message);
               } else if (level == 2) {
                  Log.i(tag, message);
               } else if (level == 3) {
                  Log.w(tag, message);
               } else {
                  Log.e(tag, message);
               }
            } catch (Throwable ignored) {
            }
         }

         if (writeToCache) {
            LocalLogManager.INSTANCE.writeLog(cache, level, tag, message);
         }
      }

   }

   public static void dispatchLog$default(Logger logger, CacheName cache, int level, String tag, String message, Throwable throwable, boolean toLogcat, int mask, Object marker) {
      // Bit 16 marks the throwable as omitted.
      if ((mask & 16) != 0) {
         throwable = null;
      }

      logger.dispatchLog(cache, level, tag, message, throwable, toLogcat);
   }
}
