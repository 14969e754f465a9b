/*
 * Checks an open-link token and, if it passes, returns its string parameters as OpenTokenGranted.
 * The middle part of the token is decoded into a map, and that map must name this app, the open
 * audience and the open purpose, and must not be expired. Any failed check or thrown exception
 * gives OpenTokenDenied.
 */
package app.install

object DeepLinkParser {

    @JvmStatic
    fun parseOpenLink(token: String, expectedAppKey: String, nowUnixMs: Long): OpenTokenResult {
        val denied = OpenTokenDenied.INSTANCE
        try {
            // The "ipl." prefix is optional. For example, "ipl.a.b.c" splits into [a, b, c], and
            // only the middle part is read.
            val compact = token.removePrefix("ipl.")
            val parts = compact.split('.')
            if (parts.size != 3 || parts[1].isEmpty()) return denied
            val payload = PayloadDecoder.decodeMap(parts[1]) ?: return denied
            if (payload["app_id"] != expectedAppKey) return denied
            if (payload["aud"] != "installplus-open") return denied
            if (payload["purpose"] != "open_resolution") return denied
            // floorDiv rounds down to whole seconds. For example, 5_999 ms becomes 5 s.
            val nowSeconds = Math.floorDiv(nowUnixMs, 1000L)
            val expiresAt = (payload["exp"] as? Number)?.toLong() ?: return denied
            // The comparison is strict, so a token is still accepted in the same second as its
            // exp.
            if (nowSeconds > expiresAt) return denied

            val params = LinkedHashMap<String, String>()
            val rawParams = payload["params"]
            if (rawParams != null) {
                // params may be missing. If present, every key and every value must be a String,
                // or the whole token is denied.
                if (rawParams !is Map<*, *>) return denied
                for ((key, value) in rawParams) {
                    val name = key as? String ?: return denied
                    val text = value as? String ?: return denied
                    params[name] = text
                }
            }
            // Channel claims in the payload ("pc"/"pch") replace the matching params when present.
            val promoted = listOf("pc" to "channelCode", "pch" to "channel")
            for ((claim, slot) in promoted) {
                val value = payload[claim] as? String ?: continue
                // A claim only replaces a parameter that already exists, and empty claims are
                // ignored. For example, with params {channel: "web"} and pch "ads", channel
                // becomes "ads"; a pc claim with no channelCode parameter does nothing.
                if (value.isNotEmpty() && params.containsKey(slot)) params[slot] = value
            }
            return OpenTokenGranted(params)
        } catch (_: Exception) {
            return denied
        }
    }
}
