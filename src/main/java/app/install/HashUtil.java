package app.install;

public abstract class HashUtil {
   /**
    * Computes (value.hashCode() + seed) * factor with wrapping int overflow; a null value throws.
    */
   public static int hashCombine(String value, int seed, int factor) {
      return (value.hashCode() + seed) * factor;
   }
}
