package app.install;

import ib.d_2;

import java.util.Map;

import ub.a0_2;
import ub.c_2;

public abstract class PayloadDecoder {
	public static final Map decodeMap(String data) {
		Object obj = null;

		try {
			if (data.length() != 0) {
				// restore the stripped base64 padding
				int mod = data.length() % 4;
				String alignedStr = data + a0_2.z("=", (4 - mod) % 4);

				byte[] bytes = d_2.h(d_2.f.t(), alignedStr, 0, 0, 6, null);
				String jsonStr = new String(bytes, c_2.b);
				Object parsed = JsonUtil.parse(jsonStr);

				if (parsed instanceof Map) {
					obj = parsed;
				}
			}
		} catch (Exception ignored) {}

		return (Map) obj;
	}
}
