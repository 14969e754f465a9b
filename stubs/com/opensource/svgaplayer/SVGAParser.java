/* Stand-in for SVGAPlayer's SVGAParser (com.opensource.svgaplayer): reads an animation from a stream or URL on a worker thread and answers onComplete, or onError when nothing could be read, on the main looper; it does not decode the frames. */
package com.opensource.svgaplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class SVGAParser {
    public interface ParseCompletion {
        void onComplete(SVGAVideoEntity videoItem);

        void onError();
    }

    public interface PlayCallback {}

    private final Handler main = new Handler(Looper.getMainLooper());

    public SVGAParser(Context context) {}

    public void decodeFromInputStream(InputStream inputStream, String cacheKey, ParseCompletion callback, boolean closeInputStream) {
        new Thread(() -> answer(read(inputStream, closeInputStream), callback)).start();
    }

    public void decodeFromURL(URL url, ParseCompletion callback, PlayCallback playCallback) {
        new Thread(() -> {
            boolean read;
            try {
                read = read(url.openStream(), true);
            } catch (IOException e) {
                read = false;
            }
            answer(read, callback);
        }).start();
    }

    private static boolean read(InputStream in, boolean close) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            if (close) in.close();
            return bytes.size() > 0;
        } catch (IOException e) {
            return false;
        }
    }

    private void answer(boolean read, ParseCompletion callback) {
        if (callback == null) return;
        main.post(() -> {
            if (read) callback.onComplete(new SVGAVideoEntity());
            else callback.onError();
        });
    }
}
