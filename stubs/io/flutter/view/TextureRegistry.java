/* Stand-in for Flutter's Android embedding (io.flutter), which no registry serves: only the members this tree uses. */
package io.flutter.view;

import android.view.Surface;

public interface TextureRegistry {
    SurfaceProducer createSurfaceProducer();

    interface TextureEntry {
        long id();

        void release();
    }

    interface SurfaceProducer extends TextureEntry {
        void setSize(int width, int height);

        int getWidth();

        int getHeight();

        Surface getSurface();

        void setCallback(Callback callback);

        interface Callback {
            default void onSurfaceAvailable() {
            }

            default void onSurfaceCleanup() {
            }
        }
    }
}
