/*
 * Static helpers that build log text: a one-line QoE summary from a player config, the raw path
 * and query of a URI, and a splitter that cuts a string into chunks bounded by UTF-8 byte size.
 */
package app.stream;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;

public abstract class ConfigLogFormat {

    public static final String formatQoeSummary(PlayerConfig config) {
        config.getClass();
        JsonMapper jsonMapper = JsonMapper.INSTANCE;
        String runtimeJson = jsonMapper.toJsonString(config.getRuntime());
        String sampleJson = jsonMapper.toJsonString(config.getQoeSample());
        Integer collectionRate = config.getParamSet().getQoeCollectionRateBps();
        // A missing collection rate prints as 0, so the summary ends in a number, e.g.
        // "runtime={...} qoeSample={...} qoeCollectionRate=0".
        return "runtime=" + runtimeJson + " qoeSample=" + sampleJson + " qoeCollectionRate=" + (collectionRate != null ? collectionRate.intValue() : 0);
    }

    // Returns the raw path and query of a URI, or an empty string when it cannot be parsed
    public static final String extractPathWithQuery(String str) {
        // A null argument throws here, before the try, so only parsing failures turn into an empty
        // string.
        str.getClass();
        Object result;
        try {
            Result.Companion companion = Result.Companion;
            URI uri = new URI(str);
            String rawPath = uri.getRawPath();
            if (rawPath == null) {
                rawPath = "";
            }
            String rawQuery = uri.getRawQuery();
            result = rawPath.concat(rawQuery != null ? "?".concat(rawQuery) : "");
        } catch (Throwable th) {
            Result.Companion companion2 = Result.Companion;
            result = ResultKt.createFailure(th);
        }
        // Any Throwable caught above, such as URISyntaxException, maps to "".
        return (String) (result instanceof Result.Failure ? "" : result);
    }

    // Splits the string into chunks whose UTF-8 encoding fits in maxUtf8Bytes, never splitting a code point
    public static final List splitUtf8Chunks(String str, int maxUtf8Bytes) {
        str.getClass();
        // At least 4 bytes are required because that is the longest UTF-8 encoding of one code
        // point; a smaller limit could leave a character that fits no chunk.
        if (maxUtf8Bytes >= 4) {
            if (str.length() == 0) {
                // Empty input yields a list with one empty chunk, not an empty list.
                return CollectionsKt.listOf("");
            }
            ArrayList arrayList = new ArrayList();
            int index = 0;
            int chunkStart = 0;
            int chunkBytes = 0;
            while (index < str.length()) {
                int codePoint = str.codePointAt(index);
                int charCount = Character.charCount(codePoint);
                // A surrogate pair is read as one code point above 65535 and counted as 4 bytes,
                // advancing the index by 2 chars.
                int utf8Length = codePoint <= 127 ? 1 : codePoint <= 2047 ? 2 : codePoint <= 65535 ? 3 : 4;
                // The chunk is flushed before the code point that would overflow it; chunkBytes >
                // 0 stops an empty chunk being emitted. With limit 4 and "aé€": a(1)+é(2)=3,
                // adding €(3) would give 6, so the chunks are "aé" and "€".
                if (chunkBytes > 0 && chunkBytes + utf8Length > maxUtf8Bytes) {
                    arrayList.add(str.substring(chunkStart, index));
                    chunkStart = index;
                    chunkBytes = 0;
                }
                chunkBytes += utf8Length;
                index += charCount;
            }
            // The final chunk is added unconditionally and is non-empty, because the loop consumed
            // at least one code point since the last flush.
            arrayList.add(str.substring(chunkStart));
            return arrayList;
        }
        throw new IllegalArgumentException("maxUtf8Bytes must fit one UTF-8 code point");
    }
}
