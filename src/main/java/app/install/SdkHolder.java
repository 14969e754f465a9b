/*
 * Exposes an InstallPlusSdk instance as an SdkComponent by holding it.
 */
package app.install;

import com.installplus.sdk.android.InstallPlusSdk;

public final class SdkHolder implements SdkComponent {
    public final InstallPlusSdk sdk;

    public SdkHolder(InstallPlusSdk installPlusSdk) {
        this.sdk = installPlusSdk;
    }
}
