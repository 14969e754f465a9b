package app.stream;

/**
 * Forwards both levels unchanged to SdkLogger; stateless, so share instance.
 */
public final class LogcatSink implements KeyValueListener {
   public static final LogcatSink instance = new LogcatSink();

   @Override
   public void warn(String tag, String message) {
      SdkLogger.warn(tag, message);
   }

   @Override
   public void info(String tag, String message) {
      SdkLogger.info(tag, message);
   }
}
