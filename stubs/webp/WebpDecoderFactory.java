/* Stand-in for the animated-WebP decoder library the tree names webp.*: decodes a RIFF/WEBP stream's first frame with BitmapFactory; null when the data is not a WebP image. */
package webp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class WebpDecoderFactory {
    public static WebpDecoderFactory create(int option) {
        return new WebpDecoderFactory();
    }

    public WebpFrames decode(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        byte[] data = bytes.toByteArray();
        if (data.length < 12 || !new String(data, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
                || !new String(data, 8, 4, StandardCharsets.US_ASCII).equals("WEBP")) return null;
        Bitmap first = BitmapFactory.decodeByteArray(data, 0, data.length);
        return first == null ? null : new WebpFrames(first);
    }
}
