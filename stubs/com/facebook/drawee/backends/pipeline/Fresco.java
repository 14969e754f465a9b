/* Stand-in for Fresco's initializer (com.facebook.drawee.backends.pipeline.Fresco), served only as AARs with native libraries: it records that initialize was called. */
package com.facebook.drawee.backends.pipeline;

import android.content.Context;

public class Fresco {
    private static volatile boolean initialized;

    public static boolean hasBeenInitialized() {
        return initialized;
    }

    public static void initialize(Context context) {
        initialized = true;
    }
}
