package app.install

import java.util.ArrayList
import kotlin.math.sqrt

/** Tables and checks of the device evidence that [EnvironmentProbe] collects and [DeviceFingerprint] writes. */
object DeviceSignals {
    /** Shortest evidence back-off the client takes from the server, in seconds. */
    @JvmField
    val retryBackoff = 3_600L

    /** Payload key to system feature, in payload order. */
    @JvmField
    val featureMap = linkedMapOf(
        "feature_telephony" to "android.hardware.telephony",
        "feature_camera" to "android.hardware.camera.any",
        "feature_bluetooth" to "android.hardware.bluetooth",
        "feature_nfc" to "android.hardware.nfc",
        "feature_gps" to "android.hardware.location.gps",
        "feature_fingerprint" to "android.hardware.fingerprint",
    )

    /** A time zone id such as Europe/Berlin or Etc/GMT+1. */
    @JvmField
    val appIdPattern = Regex("[A-Za-z0-9_+-]{1,32}(/[A-Za-z0-9_+-]{1,32}){0,2}")

    /** A language tag cut to language, script and region, such as zh-Hant-TW. */
    @JvmField
    val tokenPattern = Regex("[A-Za-z]{2,8}(-[A-Za-z]{4})?(-([A-Za-z]{2}|[0-9]{3}))?")

    @JvmField
    val rootBinaryPaths = listOf(
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/system/sd/xbin/su",
        "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
    )

    /** The launch sources [LaunchSourceTracker] records. */
    @JvmField
    val sourceKinds = setOf("launcher", "browser", "other", "unknown")

    private val hookNames = listOf("frida", "gum-js", "gadget", "xposed", "lsposed", "edxp", "substrate", "riru", "zygisk")
    private val emulatorMarkers = listOf("generic", "goldfish", "ranchu", "sdk_gphone", "emulator", "vbox", "genymotion", "nox")
    private val containerMarkers = listOf("docker", "lxc", "kubepods", "containerd")

    /** The file name of a hook library that a /proc/self/maps line maps, or null. */
    @JvmStatic
    fun findHookName(line: String): String? {
        val path = line.trim().substringAfterLast(' ')
        val name = path.substringAfterLast('/').lowercase()
        return if (hookNames.any { name.contains(it) }) name else null
    }

    /** Emulator and container kinds (accepted) and the details behind them (rejected). */
    @JvmStatic
    fun collectSignals(deviceSignature: String, cgroup: String?, dockerMarker: Boolean, dataDir: String?, appFilesDir: String): ListPair {
        val kinds = ArrayList<String>()
        val details = ArrayList<String>()
        val signature = deviceSignature.lowercase()
        emulatorMarkers.filter { signature.contains(it) }.takeIf { it.isNotEmpty() }?.let { found ->
            kinds += "emulator"
            found.mapTo(details) { "build:$it" }
        }
        val cgroupHits = containerMarkers.filter { cgroup?.contains(it) == true }
        if (cgroupHits.isNotEmpty() || dockerMarker) {
            kinds += "container"
            cgroupHits.mapTo(details) { "cgroup:$it" }
            if (dockerMarker) details += "file:/.dockerenv"
        }
        if (dataDir != null && appFilesDir.isNotEmpty() && !dataDir.contains(appFilesDir)) {
            kinds += "virtual_app"
            details += "data_dir:$dataDir"
        }
        return ListPair(kinds, details)
    }

    /** Mount points of /proc/self/mounts lines that show root tools or a writable system partition. */
    @JvmStatic
    fun parseMountLines(text: String): List<String> =
        text.lineSequence().mapNotNull { line ->
            val fields = line.split(' ')
            if (fields.size < 4) return@mapNotNull null
            val writableSystem = fields[1] in setOf("/system", "/vendor") && "rw" in fields[3].split(',')
            if (writableSystem || line.lowercase().contains("magisk")) fields[1] else null
        }.distinct().take(16).toList()

    /** A size class of the smaller screen side in dp, or null without a screen. */
    @JvmStatic
    fun screenBucket(widthDp: Int, heightDp: Int): String? {
        val shortSide = minOf(widthDp, heightDp)
        return when {
            shortSide <= 0 -> null
            shortSide < 600 -> "compact"
            shortSide < 840 -> "medium"
            else -> "expanded"
        }
    }

    /** Length of a sensor vector, or null when it has no finite length. */
    @JvmStatic
    fun vectorMagnitude(values: FloatArray?): Double? {
        if (values == null || values.isEmpty()) return null
        return sqrt(values.sumOf { it.toDouble() * it }).takeIf { it.isFinite() }
    }

    /** The value cut to [maxBytes] of UTF-8 without splitting a code point; null when blank. */
    @JvmStatic
    fun truncateUtf8(maxBytes: Int, value: String?): String? {
        if (value.isNullOrBlank()) return null
        var bytes = 0
        var index = 0
        while (index < value.length) {
            val point = value.codePointAt(index)
            bytes += String(Character.toChars(point)).toByteArray(Charsets.UTF_8).size
            if (bytes > maxBytes) break
            index += Character.charCount(point)
        }
        return value.substring(0, index)
    }

    /** At most 16 entries of a detail list. */
    @JvmStatic
    fun limitEntries(values: List<String>): List<String> = values.take(16)
}
