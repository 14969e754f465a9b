/*
 * An IOException for an HTTP error status that keeps the status code, an optional retry-after
 * value, a retryable flag and the detail text. The message reads like "HTTP 503 from /v1/x
 * (busy)". The bracketed part appears only when detail is non-null, and the path argument fills
 * the "from" slot.
 */
package app.install;

import java.io.IOException;

public final class HttpException extends IOException {
      public final int statusCode;
      public final Long retryAfter;
      public final boolean retryable;
      public final String detail;

      public HttpException(int statusCode, String host, Long retryAfter, boolean isInstallTimeout, String path, String detail) {
        super(
            (new StringBuilder())
                .append("HTTP ")
                .append(statusCode)
                .append(" from ")
                .append(path)
                .append(detail != null ? " (" + detail + ')' : "")
                .toString());
         this.statusCode = statusCode;
         this.retryAfter = retryAfter;
         this.retryable = isInstallTimeout;
         this.detail = detail;
      }
   }
