package app.install;

import android.os.Build;

import collection.CollectionUtils;
import collection.Collections2;

public final class DeviceSignature {
  public final String hardware;
  /**
   * Manufacturer and hardware are read once at construction; the other fields are read on every
   * call.
   */
  public final String manufacturer = Build.MANUFACTURER;

  public DeviceSignature() {
    hardware = Build.HARDWARE;
  }

  // Joins the device's build identifiers with "|", using "" for missing values.
  public final String deviceSignature() {
    // Field order is fixed; a null value leaves adjacent separators, e.g. "M||X|...".
    return CollectionUtils.joinToString(
        Collections2.asList(new String[] {this.manufacturer,
            Build.BRAND,
            Build.MODEL,
            Build.PRODUCT,
            Build.DEVICE,
            this.hardware,
            Build.FINGERPRINT}),
        "|", null, null, 0, null,
        it -> orEmpty((String) it), 30, null);
  }

  public static final CharSequence orEmpty(String it) {
    return it == null ? "" : it;
  }
}
