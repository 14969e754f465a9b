package app.stream;

import ub.a0_2;
import ub.d0_2;
import ub.n_2;

public final class XorKeyParser {
   public static final XorKeyParser instance;
   public static final n_2 hexRegex;

   public final XorKeyHexValidation parseXorKey(String raw) {
      String trimmed = d0_2.a1(raw).toString();
      if (trimmed.length() == 0) {
         // Blank input yields an empty key with no error, unlike malformed input.
         return new XorKeyHexValidation("", null, 2, null);
      } else {
         String hex;
         if (a0_2.G(trimmed, "0x", true)) {
            // The prefix is dropped before validation; the key returned excludes it.
            hex = trimmed.substring(2);
         } else {
            hex = trimmed;
         }

         // A valid key is a non-empty, even-length hex string.
         if (hex.length() > 0 && (hex.length() & 1) == 0 && hexRegex.h(hex)) {
            return new XorKeyHexValidation(hex, null, 2, null);
         } else {
            // The reported length is of the trimmed input, so it counts any prefix.
            String message = "xorKeyHex 格式非法：必须为偶数长度的十六进制字符串（可带 0x 前缀），当前长度=" + trimmed.length();
            DcPlayerError error = new DcPlayerError(1002, message, null, 4, null);
            return new XorKeyHexValidation("", error);
         }
      }
   }

   static {
      XorKeyParser parser = new XorKeyParser();
      instance = parser;
      hexRegex = new n_2("^[0-9a-fA-F]+$");
   }
}
