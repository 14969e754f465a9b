package app.stream;

/**
 * Forwards both levels unchanged to Logger; stateless, so share instance.
 */
public final class LogcatSink implements KeyValueListener {
   public static final LogcatSink instance = new LogcatSink();

   @Override
   public void onAdded(String tag, String message) {
      Logger.warn(tag, message);
   }

   @Override
   public void onRemoved(String tag, String message) {
      Logger.info(tag, message);
   }
}
