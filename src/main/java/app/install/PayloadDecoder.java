/*
 * Decodes base64url text into UTF-8 JSON and returns it only when it parses to a map; empty input,
 * bad base64, bad JSON or a non-object value all give null.
 */
package app.install;

import kotlin.io.encoding.Base64;

import java.util.Map;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public abstract class PayloadDecoder {
	public static final Map decodeMap(String data) {
		Object obj = null;

		try {
			if (data.length() != 0) {
				// restore the stripped base64 padding
				int mod = data.length() % 4;
				// For example, a length of 10 gives a remainder of 2 and adds two '=' characters,
				// while a length of 8 adds none.
				String alignedStr = data + StringsKt.repeat("=", (4 - mod) % 4);

				byte[] bytes = Base64.Default.getUrlSafe().decode(alignedStr, 0, alignedStr.length());
				String jsonStr = new String(bytes, Charsets.UTF_8);
				Object parsed = JsonCodec.parse(jsonStr);

				if (parsed instanceof Map) {
					obj = parsed;
				}
			}
		} catch (Exception ignored) {}

		return (Map) obj;
	}
}
