/*
 * Checks a wake intent against an expected scheme and returns one SdkFailure. It is bare when the
 * intent is not a view intent with data and a host. It carries a CONFIGURATION error for a
 * malformed link and a TOKEN_DENIED error for a bad token or click id. On success it has token and
 * clickId set.
 */
package app.install

import android.content.Intent
import com.installplus.sdk.android.InstallPlusSdk

internal object WakeIntentParser {

    fun parseWakeIntent(intent: Intent?, expectedScheme: String): SdkFailure {
        val uri = intent?.data ?: return SdkFailure()
        if (intent.action != Intent.ACTION_VIEW) return SdkFailure()
        if (uri.host.isNullOrEmpty()) return SdkFailure()
        if (!uri.isHierarchical) {
            return SdkFailure(error = ErrorDetail(
                InstallPlusSdk.Error.Category.CONFIGURATION,
                "invalid wake intent",
                false,
            ))
        }
        if (uri.scheme != expectedScheme ||
            uri.encodedUserInfo != null || uri.port != -1 || uri.fragment != null) {
            return SdkFailure(error = ErrorDetail(
                InstallPlusSdk.Error.Category.CONFIGURATION,
                "invalid wake intent",
                false,
            ))
        }
        // Any exception from reading the path segments becomes the same configuration error
        // instead of propagating.
        val path = try {
            uri.pathSegments ?: emptyList()
        } catch (_: Exception) {
            return SdkFailure(error = ErrorDetail(
                InstallPlusSdk.Error.Category.CONFIGURATION,
                "invalid wake intent",
                false,
            ))
        }
        if (path.size != 2 || path[0] != "c") {
            return SdkFailure(error = ErrorDetail(
                InstallPlusSdk.Error.Category.CONFIGURATION,
                "invalid wake intent",
                false,
            ))
        }
        val pair = IdUtils.parseWakePayload(path[1])
        if (pair == null) {
            return SdkFailure(error = ErrorDetail(
                InstallPlusSdk.Error.Category.CONFIGURATION,
                "invalid wake intent",
                false,
            ))
        }
        // A payload that does not parse is a configuration error, but one that parses with a bad
        // token or click id is TOKEN_DENIED.
        if (pair.first?.let { IdUtils.isValidToken(it) } != true) {
            return SdkFailure(error = ErrorDetail(
                InstallPlusSdk.Error.Category.TOKEN_DENIED,
                "invalid wake token",
                false,
            ))
        }
        if (pair.second?.let { IdUtils.isHex32(it) } != true) {
            return SdkFailure(error = ErrorDetail(
                InstallPlusSdk.Error.Category.TOKEN_DENIED,
                "invalid wake click id",
                false,
            ))
        }
        return SdkFailure(token = pair.first, clickId = pair.second)
    }
}
