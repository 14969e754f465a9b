package app.install

import android.app.Application
import android.content.Context
import com.installplus.sdk.android.InstallPlusSdk

/**
 * Equality and hashing still compare all three components, as for any data class.
 */
data class SdkContext(
    val context: Context,
    val application: Application?,
    val configuration: InstallPlusSdk.Configuration,
) {
    // Field values are kept out of the string form.
    override fun toString(): String = "-"
}
