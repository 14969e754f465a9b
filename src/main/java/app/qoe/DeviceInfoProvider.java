/*
 * Builds the device description from the build model and OS release, using empty strings when
 * either is null, a fixed "android" platform, and the renderer values held by HardwareInfo.
 */
package app.qoe;

import android.os.Build;

public final class DeviceInfoProvider implements ValueProvider {

    public static final DeviceInfoProvider INSTANCE = new DeviceInfoProvider();

    @Override
    public QoeDeviceInfo get() {
        return new QoeDeviceInfo(
            ((Build.MODEL == null) ? "" : Build.MODEL),
            ((Build.VERSION.RELEASE == null) ? "" : Build.VERSION.RELEASE),
            "android",
            HardwareInfo.INSTANCE.getRenderer(),
            HardwareInfo.INSTANCE.getCachedRenderer()
        );
    }
}
