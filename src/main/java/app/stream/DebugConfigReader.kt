package app.stream

import android.content.Context
import android.content.pm.ApplicationInfo
import java.io.File
import org.json.JSONObject

/**
 * Reads the optional `dc_sdk_internal.json` debug override from the external files directory of a
 * debuggable app. Returns `true` when the file is present and has `log.encrypt = false`.
 */
internal object DebugConfigReader {
    fun isDebugEncryptionOff(context: Context): Boolean {
        // Non-debuggable builds return false before any storage access.
        val isDebugBuild = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        if (!isDebugBuild) return false
        // Exceptions from storage access end as false rather than propagating.
        val externalDir = runCatching { context.getExternalFilesDir(null) }.getOrNull()
            ?: return false
        val json = runCatching {
            val file = File(externalDir, "dc_sdk_internal.json")
            if (file.isFile) file.readText() else null
        }.getOrNull()
        return isLogEncryptionOff(json)
    }

    fun isLogEncryptionOff(json: String?): Boolean {
        if (json.isNullOrBlank()) return false
        return runCatching {
            // Only a JSON boolean false matches; the string "false", a missing key or malformed
            // JSON give false.
            JSONObject(json).optJSONObject("log")?.opt("encrypt") == false
        }.getOrDefault(false)
    }
}
