package app.stream;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class XorKeyParser {
   public static final XorKeyParser instance;
   public static final Regex hexRegex;

   public final XorKeyHexValidation parseXorKey(String raw) {
      String trimmed = StringsKt.trim(raw).toString();
      if (trimmed.length() == 0) {
         // Blank input yields an empty key with no error, unlike malformed input.
         return new XorKeyHexValidation("", null);
      } else {
         String hex;
         if (StringsKt.startsWith(trimmed, "0x", true)) {
            // The prefix is dropped before validation; the key returned excludes it.
            hex = trimmed.substring(2);
         } else {
            hex = trimmed;
         }

         // A valid key is a non-empty, even-length hex string.
         if (hex.length() > 0 && (hex.length() & 1) == 0 && hexRegex.containsMatchIn(hex)) {
            return new XorKeyHexValidation(hex, null);
         } else {
            // The reported length is of the trimmed input, so it counts any prefix.
            String message = "xorKeyHex 格式非法：必须为偶数长度的十六进制字符串（可带 0x 前缀），当前长度=" + trimmed.length();
            DcPlayerError error = new DcPlayerError(1002, message, null);
            return new XorKeyHexValidation("", error);
         }
      }
   }

   static {
      XorKeyParser parser = new XorKeyParser();
      instance = parser;
      hexRegex = new Regex("^[0-9a-fA-F]+$");
   }
}
