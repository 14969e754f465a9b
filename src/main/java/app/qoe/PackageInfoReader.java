/*
 * Reads the host app's package name, trimmed display label and trimmed version name from
 * PackageManager. It keeps the application context rather than the one passed in, so the reader
 * does not hold on to a shorter-lived context.
 */
package app.qoe;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Objects;

import kotlin.text.StringsKt;

public final class PackageInfoReader {

    public final Context appContext;

    public PackageInfoReader(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public AppInfo readAppInfo() {
        try {
            final String packageName = appContext.getPackageName();
            final PackageManager pm = appContext.getPackageManager();
            final PackageInfo info;
            // API 33 (TIRAMISU) and above use the PackageInfoFlags overload, and older releases
            // use the int-flags overload. Flags of 0 ask for no extra package data.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                info = pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0L));
            } else {
                info = pm.getPackageInfo(packageName, 0);
            }
            // Surrounding whitespace is trimmed from the label.
            final String appName = StringsKt.trim(pm.getApplicationLabel(info.applicationInfo).toString()).toString();
            return new AppInfo(
                Objects.requireNonNull(packageName),
                appName,
                StringsKt.trim((info.versionName == null) ? "" : info.versionName).toString()
            );
        } catch (PackageManager.NameNotFoundException e) {
            // rethrow never returns, so NameNotFoundException still reaches the caller even though
            // readAppInfo does not declare it. The throw keyword only satisfies the compiler.
            throw rethrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so no ClassCastException occurs and the original
        // throwable propagates.
        throw (T) thrown;
    }
}
