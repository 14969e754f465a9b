/*
 * Captures the installed package's APK path from the application info once, at construction.
 */
package app.install;

import android.content.Context;

public final class ApkPathInfo {
    public final String sourceDir;

    public ApkPathInfo(Context context) {
        this.sourceDir = context.getApplicationInfo().sourceDir;
    }
}
