/*
 * IOException signalling a reset stream; it keeps the ErrorCode and includes it in its message.
 */
package stream;

import java.io.IOException;

import okhttp3.internal.http2.ErrorCode;

public final class StreamResetException extends IOException {
   public final ErrorCode errorCode;

   public StreamResetException(ErrorCode errorCode) {
      super("stream was reset: " + errorCode);
      this.errorCode = errorCode;
   }
}
