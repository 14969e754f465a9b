/*
 * Builds one string from Android Build fields. manufacturer and hardware are read when the object
 * is created, and the other five when deviceSignature runs.
 */
package app.install;

import android.os.Build;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

public final class DeviceSignature {
  public final String hardware;
  public final String manufacturer = Build.MANUFACTURER;

  public DeviceSignature() {
    hardware = Build.HARDWARE;
  }

  // Joins the device's build identifiers with "|", using "" for missing values.
  public final String deviceSignature() {
    // A limit of -1 means no truncation, so all seven values appear, with a null one as an empty
    // slot between two bars.
    return CollectionsKt.joinToString(
        ArraysKt.asList(new String[] {this.manufacturer,
            Build.BRAND,
            Build.MODEL,
            Build.PRODUCT,
            Build.DEVICE,
            this.hardware,
            Build.FINGERPRINT}),
        "|", "", "", -1, "...",
        it -> orEmpty((String) it));
  }

  public static final CharSequence orEmpty(String it) {
    return it == null ? "" : it;
  }
}
