/*
 * Checks UrlClassifier.resolveKind on sample inputs. Matching ignores letter case and surrounding
 * spaces. WHEP is chosen by path markers, and media paths, bare file paths and content URIs go to
 * VOD. Blank input and other schemes throw IllegalArgumentException.
 */
package com.dc.dcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import app.stream.ResultCallback;
import app.stream.UrlClassifier;

import org.junit.Test;

/** How a URL is routed: RTMP to DcClient, WHEP markers, everything else playable to VOD. */
public class UrlClassifierTest {

    @Test
    public void urlsRouteByPrefixPathAndWhepMarker() {
        assertEquals(ResultCallback.RTMP, UrlClassifier.INSTANCE.resolveKind("  RTMPS://h/live/s  "));
        assertEquals(ResultCallback.WHEP, UrlClassifier.INSTANCE.resolveKind("http://h/index/api/whep?app=live&stream=s"));
        assertEquals(ResultCallback.WHEP, UrlClassifier.INSTANCE.resolveKind("https://h/index/api/webrtc?s=1"));
        // The .m3u8 path wins over a WHEP marker in the query.
        assertEquals(ResultCallback.VOD_MEDIA, UrlClassifier.INSTANCE.resolveKind("http://h/a.M3U8?x=index/api/whep"));
        assertEquals(ResultCallback.VOD_MEDIA, UrlClassifier.INSTANCE.resolveKind("https://h/clip.mp4"));
        // A bare file path with a space and no scheme is accepted.
        assertEquals(ResultCallback.VOD_MEDIA, UrlClassifier.INSTANCE.resolveKind("/sdcard/a b.mp4"));
        assertEquals(ResultCallback.VOD_MEDIA, UrlClassifier.INSTANCE.resolveKind("content://media/1"));
        assertThrows(IllegalArgumentException.class, () -> UrlClassifier.INSTANCE.resolveKind(" "));
        // The ftp scheme is rejected even with a .mp4 path.
        assertThrows(IllegalArgumentException.class, () -> UrlClassifier.INSTANCE.resolveKind("ftp://h/a.mp4"));
    }
}
