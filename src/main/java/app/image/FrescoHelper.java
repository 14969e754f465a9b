/*
 * Static wrappers over Fresco's process-wide setup, letting callers check initialisation before
 * initializing.
 */
package app.image;

import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;

/**
 * Fresco 初始化入口（WebP 特效解码需要）
 */
public class FrescoHelper {

    public static boolean isInitialized() {
        return Fresco.hasBeenInitialized();
    }

    public static void initialize(Context context) {
        Fresco.initialize(context);
    }
}
