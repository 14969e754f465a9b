/*
 * Builds the SDK configuration from manifest meta-data and an optional runtime server URL, and
 * validates and normalizes a configuration before use. readConfiguration only reads and trims
 * values, and validateConfiguration applies the shape rules. It returns a copy with a lower-cased
 * app key and a normalized server URL. Every problem is reported as a ConfigurationException.
 */
package app.install

import android.content.Context
import android.content.pm.PackageManager
import android.os.BaseBundle

import com.installplus.sdk.android.InstallPlusSdk

import java.util.Locale

internal object ConfigLoader {
    /**
     * Inclusive upper bound for each of the three timeouts: 120_000 ms, or two minutes.
     */
    private const val MAX_TIMEOUT_MS = 120_000L

    private val uriSchemePattern: Regex = Regex("[A-Za-z][A-Za-z0-9+.-]*")

    fun readConfiguration(context: Context, overrideUrl: String?): InstallPlusSdk.Configuration {
        val packageName: String = context.packageName
        // A missing package becomes a ConfigurationException. A null metaData bundle gets the same
        // missing-APP_KEY message as an absent key.
        val metadata: BaseBundle = try {
            context.packageManager.getApplicationInfo(
                packageName,
                PackageManager.GET_META_DATA,
            ).metaData
        } catch (error: PackageManager.NameNotFoundException) {
            throw ConfigurationException("cannot read application meta-data for $packageName", error)
        } ?: throw ConfigurationException("AndroidManifest is missing com.installplus.APP_KEY meta-data", null)

        val appKey: String = metadata.getString("com.installplus.APP_KEY")
            ?: throw ConfigurationException("AndroidManifest is missing com.installplus.APP_KEY meta-data", null)
        // A runtime override wins when it is non-blank after trimming, so an override of "  "
        // falls back to the manifest SERVER_URL.
        val serverUrl: String = overrideUrl?.trim()?.takeIf { it.isNotEmpty() }
            ?: metadata.getString("com.installplus.SERVER_URL")?.trim()?.takeIf { it.isNotEmpty() }
            ?: throw ConfigurationException(
                "serverUrl must be passed at runtime or declared as com.installplus.SERVER_URL meta-data",
                null,
            )
        // The key is trimmed here but not checked, so callers must still pass the result through
        // validateConfiguration.
        return InstallPlusSdk.Configuration(appKey.trim(), serverUrl)
    }

    fun validateConfiguration(configuration: InstallPlusSdk.Configuration): InstallPlusSdk.Configuration {
        val rawAppKey: String = configuration.appKey
        // The raw key must already be trimmed, be 1 to 32 characters long and start with a letter.
        // For example, " app" and "1app" both fail.
        if (rawAppKey != rawAppKey.trim() || rawAppKey.length !in 1..32 || !uriSchemePattern.matches(rawAppKey)) {
            throw ConfigurationException("appKey must be a valid URI scheme", null)
        }
        // Normalization happens only after validation, so "MyApp" passes and becomes "myapp".
        val normalizedAppKey: String = rawAppKey.lowercase(Locale.ROOT)
        val normalizedServer: String = HttpSupport.normalizeServerUrl(configuration.serverUrl)
        // Zero, negative or over-bound values fail. For example, wakeMillis = 0 or installMillis =
        // 120_001 rejects the whole configuration.
        val timeoutsValid = configuration.timeouts.installMillis in 1..MAX_TIMEOUT_MS &&
            configuration.timeouts.wakeMillis in 1..MAX_TIMEOUT_MS &&
            configuration.timeouts.eventMillis in 1..MAX_TIMEOUT_MS
        if (!timeoutsValid) {
            throw ConfigurationException("timeouts must be positive and within the supported bound", null)
        }
        val policy: InstallPlusSdk.ClipboardPolicy = configuration.clipboardPolicy
        when (policy) {
            InstallPlusSdk.ClipboardPolicy.Automatic,
            InstallPlusSdk.ClipboardPolicy.Disabled,
            -> Unit
            is InstallPlusSdk.ClipboardPolicy.HostToken -> if (!ResultBuilder.isValidCode(policy.token)) {
                throw ConfigurationException("host clipboard token is invalid", null)
            }
        }
        // The clipboard policy, timeouts and debug flag are copied unchanged, and only the key and
        // URL are replaced.
        return InstallPlusSdk.Configuration(
            normalizedAppKey,
            normalizedServer,
            configuration.clipboardPolicy,
            configuration.timeouts,
            configuration.debug,
        )
    }
}
