/*
 * Reads the Android ID and this process's importance, with every lookup failure mapped to a
 * fallback: an empty ID, a null importance, or not foreground.
 */
package app.install

import android.app.ActivityManager
import android.content.Context
import android.provider.Settings

/** Device and process facts the SDK reads: the Android ID and this process's importance. */
internal object DeviceInfo {
    @JvmStatic
    fun androidId(context: Context): String = try {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    } catch (_: Exception) {
        null
    }.orEmpty()

    @JvmStatic
    fun importance(): Int? = try {
        ActivityManager.RunningAppProcessInfo().also(ActivityManager::getMyMemoryState).importance
    } catch (_: Exception) {
        null
    }

    /**
     * Lower importance values mean more important, so anything at or below IMPORTANCE_FOREGROUND
     * counts as foreground. An unknown importance returns false.
     */
    @JvmStatic
    fun isAppForeground(): Boolean =
        (importance() ?: return false) <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
}
