/*
 * Carries optional failure details, and toString prints only "-", keeping every field out of
 * string output.
 */
package app.install

import com.installplus.sdk.android.InstallPlusSdk

data class SdkFailure(
    val token: String? = null,
    val clickId: String? = null,
    val error: InstallPlusSdk.Error? = null,
) {
    override fun toString(): String = "-"
}
