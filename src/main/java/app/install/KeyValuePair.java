/*
 * Holds a string key and a string value in final fields.
 */
package app.install;

public final class KeyValuePair {
   public final String key;
   public final String value;

   public KeyValuePair(String key, String value) {
      this.key = key;
      this.value = value;
   }
}
