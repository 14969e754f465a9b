package app.install;

public abstract class RetryConfig {
   /**
    * Three retry delays in milliseconds: 5, 20 and 60 seconds.
    */
   public static final long[] retryDelaysMs = new long[]{5000L, 20000L, 60000L};
}
