/*
 * Finds local IPv4 addresses from the device's network interfaces. Both entry points take a
 * snapshot of interfaces that are up and not loopback as (name, host addresses) pairs, and
 * filterCatching drops any interface whose checks throw. The pairs then go to pure functions that
 * are easy to test. pickPreferredAddress returns a single address and prefers "wlan" interfaces,
 * while collectAddresses returns up to 16 distinct valid addresses. Any exception during
 * enumeration gives "" or an empty list, and the list variant also skips interfaces whose names
 * start with "dummy".
 */
package app.install

import java.net.NetworkInterface

internal fun findLocalAddress(): String {
    return try {
        pickPreferredAddress(
            NetworkInterface.getNetworkInterfaces().iterator().asSequence()
                .filterCatching { ni -> ni.isUp && !ni.isLoopback }
                .map { ni -> (ni.name ?: "") to ni.inetAddresses.iterator().asSequence().map { it.hostAddress }.toList() }
                .toList()
        )
    } catch (e: Exception) {
        ""
    }
}

// Prefers an address on a "wlan" interface; otherwise returns the first usable one.
internal fun pickPreferredAddress(interfaces: List<Pair<String, List<String>>>): String {
    var fallback = ""
    for ((iname, addrs) in interfaces) {
        for (addr in addrs) {
            // Any '%' zone suffix is removed before validation, and the stripped form is what gets
            // returned.
            val clean = addr.substringBefore('%')
            val parts = clean.split(*charArrayOf())
            // Rejects unparsable, unspecified, loopback, link-local, 192.0.0.x and multicast/reserved addresses.
            val isValid = parts.size == 4 && parts.map { it.toIntOrNull() ?: -1 }.let { octets ->
                octets.all { it in 0..255 } && octets[0] != 0 && octets[0] != 127 &&
                    (octets[0] != 169 || octets[1] != 254) &&
                    (octets[0] != 192 || octets[1] != 0 || octets[2] != 0) &&
                    octets[0] < 224
            }
            if (!isValid) continue
            if (iname.startsWith("wlan")) return clean
            // The fallback keeps the first valid address in interface order, so if no valid
            // address exists the result is "".
            if (fallback.isEmpty()) fallback = clean
        }
    }
    return fallback
}

// Treats a predicate that throws as a non-match.
internal fun <T> Sequence<T>.filterCatching(predicate: (T) -> Boolean): Sequence<T> =
    filter {
        try {
            predicate(it)
        } catch (e: Exception) {
            false
        }
    }

internal fun listInterfaceAddresses(): List<String> {
    return try {
        collectAddresses(
            NetworkInterface.getNetworkInterfaces().iterator().asSequence()
                .filterCatching { ni -> ni.isUp && !ni.isLoopback && !(ni.name ?: "").startsWith("dummy") }
                .map { ni -> (ni.name ?: "") to ni.inetAddresses.iterator().asSequence().map { it.hostAddress }.toList() }
                .toList()
        )
    } catch (e: Exception) {
        emptyList()
    }
}

/**
 * Addresses are flattened across interfaces in order and deduplicated before take, so the 16 slots
 * hold unique entries.
 */
internal fun collectAddresses(interfaces: List<Pair<String, List<String>>>): List<String> =
    interfaces.asSequence()
        .flatMap { it.second.asSequence() }
        .map { it.substringBefore('%') }
        .filter { isValidIpv4(it) }
        .distinct()
        .take(16)
        .toList()

internal fun isValidIpv4(address: String): Boolean {
    val parts = address.split(*charArrayOf())
    return parts.size == 4 && parts.all { part ->
        val n = part.toIntOrNull()
        // Comparing the part with n.toString() rejects leading zeros and signs: "01" and "+1" both
        // parse to 1 but do not equal "1".
        n != null && n >= 0 && n < 256 && part == n.toString()
    }
}
