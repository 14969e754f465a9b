/*
 * Validates a token, accepting it only when every character of the trimmed text is an ASCII
 * letter, a digit, '.', '_', ':' or '-'.
 */
package app.stream;

import kotlin.text.StringsKt;

public abstract class TokenSanitizer {
   public static final boolean isAllowedChar(char c) {
      // The exclusive bounds '{', '[' and ':' are the characters just past 'z', 'Z' and '9', so
      // each range includes its last letter or digit.
      return 'a' <= c && c < '{'
         ? true
         : (
            'A' <= c && c < '['
               ? true
               : (
                  '0' <= c && c < ':'
                     ? true
                     : (c == '.' ? true : (c == '_' ? true : (c == ':' ? true : c == '-')))
               )
         );
   }

   public static final String sanitize(String raw) {
      if (raw != null) {
         String trimmed = StringsKt.trim(raw).toString();
         if (trimmed != null && trimmed.length() > 0) {
            int index = 0;

            for (int length = trimmed.length(); index < length; ++index) {
               if (!isAllowedChar(trimmed.charAt(index))) {
                  // One disallowed character rejects the whole token instead of being stripped;
                  // for example, "a b" returns null.
                  return null;
               }
            }

            // Valid tokens longer than 128 characters are truncated, not rejected.
            return StringsKt.take(trimmed, 128);
         } else {
            return null;
         }
      } else {
         return null;
      }
   }
}
