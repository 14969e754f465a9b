/*
 * Callback interface for events on a numbered stream: data frames, headers, trailers and resets,
 * with OkHttp's ErrorCode used for resets. A shared noOp handler accepts every event and drains
 * incoming data, and defaults exposes the Defaults holder.
 */
package stream;

import java.io.IOException;
import java.util.List;

import okhttp3.internal.http2.ErrorCode;

import okio.BufferedSource;

public interface StreamHandler {
   StreamHandler noOp = new StreamHandler.Defaults.NoOpHandler();
   Defaults defaults = Defaults.instance;

   boolean onData(int streamId, BufferedSource source, int byteCount, boolean endOfStream) throws IOException;
   boolean onHeaders(int streamId, List headers);
   boolean onTrailers(int streamId, List trailers, boolean endOfStream);
   void onReset(int streamId, ErrorCode errorCode);

   public static final class Defaults {
      public static final Defaults instance = new Defaults();

      // Accepts everything and discards incoming data.
      public static final class NoOpHandler implements StreamHandler {
         @Override
         public boolean onData(int streamId, BufferedSource source, int byteCount, boolean endOfStream) throws IOException {
            // Skipping exactly byteCount bytes drains the frame's data from the source instead of
            // leaving it unread.
            source.skip(byteCount);
            return true;
         }

         @Override
         public boolean onHeaders(int streamId, List headers) {
            return true;
         }

         @Override
         public boolean onTrailers(int streamId, List trailers, boolean endOfStream) {
            return true;
         }

         /**
          * Resets are ignored; there is no state to clear.
          */
         @Override
         public void onReset(int streamId, ErrorCode errorCode) {
         }
      }
   }
}
