/*
 * Helpers for describing live-stream failures. One builds a reconnect failure from an earlier
 * failure context. One maps internal network error codes to short exception-style names. One adds
 * how long remains until a token expires to a details map, but only for auth-related error codes.
 */
package app.stream;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.ranges.RangesKt;

public abstract class LiveFailureHelpers {
   public static final Set authErrorCodes;

   /**
    * The root error code is preferred over the plain one. A negative delay is clamped to 0; for
    * example, -5 becomes 0. All native, HTTP and id fields are carried over from the context.
    */
   public static final LiveFailureContext reconnectFailure(LiveFailureContext context, String reason, int attempt, long delay) {
      context.getClass();
      reason.getClass();
      String rootCode = context.getRootErrorCode();
      String code = rootCode;
      if (rootCode == null) {
         code = context.getErrorCode();
      }

      long nonNegativeDelay = RangesKt.coerceAtLeast(delay, 0L);
      return context.copy("reconnect_failed", "RECONNECT", false, code, "SDK_RECONNECT_POLICY", reason, context.getNativeErrorDomain(), context.getNativeErrorName(), context.getNativeCode(), context.getHttpStatus(), context.getTokenExpiryDeltaSec(), attempt, nonNegativeDelay, context.getFailureId(), context.getServerRequestId());
   }

   /**
    * Both null and any code not listed here return null.
    */
   public static final String mapErrorCode(String code) {
      if (code != null) {
         switch (code) {
            case "NETWORK_ERROR":
               return "IO";
            case "NETWORK_UNREACHABLE":
               return "NO_ROUTE";
            case "DNS_FAILED":
               return "UNKNOWN_HOST";
            case "TIMEOUT":
               return "SOCKET_TIMEOUT";
            case "PEER_CLOSED_DURING_READ":
               return "EOF";
            case "CONNECT_FAILED":
               return "CONNECT";
            default:
               break;
         }
      }

      return null;
   }

   /**
    * The input is returned as is when details or expiresAtSec is null, or when either spelling of
    * the delta key is already present. The error code is read from "errorCode", then "error_code",
    * and lowercased with Locale.US, so "TOKEN_EXPIRED" matches. The delta is clamped to the int
    * range and written into a copy, so the caller's map is left unchanged. For example,
    * expiresAtSec 1000 and nowSec 940 add 60.
    */
   public static final Map addTokenExpiry(Map details, Long expiresAtSec, long nowSec) {
      Map result;
      if (details != null && expiresAtSec != null && !details.containsKey("tokenExpiryDeltaSec") && !details.containsKey("token_expiry_delta_sec")) {
         Object camelCode = details.get("errorCode");
         Object rawCode = camelCode;
         if (camelCode == null) {
            rawCode = details.get("error_code");
         }

         String normalizedCode;
         label58: {
            if (rawCode != null) {
               normalizedCode = rawCode.toString();
               if (normalizedCode != null) {
                  Locale locale = Locale.US;
                  locale.getClass();
                  normalizedCode = normalizedCode.toLowerCase(locale);
                  normalizedCode.getClass();
                  break label58;
               }
            }

            normalizedCode = null;
         }

         if (!CollectionsKt.contains(authErrorCodes, normalizedCode)) {
            return details;
         } else {
            long delta = RangesKt.coerceIn(expiresAtSec - nowSec, -2147483648L, 2147483647L);
            result = (Map)(new LinkedHashMap(details));
            result.put("tokenExpiryDeltaSec", (int)delta);
            return result;
         }
      } else {
         result = details;
         return result;
      }
   }

   public static Map addTokenExpiry$default(Map details, Long expiresAtSec, long nowSec, int mask, Object marker) {
      // Bit 4 marks nowSec as omitted, so it is filled with the current time in whole seconds.
      if ((mask & 4) != 0) {
         nowSec = System.currentTimeMillis() / 1000L;
      }

      return addTokenExpiry(details, expiresAtSec, nowSec);
   }

   static {
      authErrorCodes = SetsKt.setOf(new String[]{"auth_failed", "auth_refresh_required", "token_expired", "token_invalid"});
   }
}
