/*
 * Stores a single configuration string in private SharedPreferences, turning read failures into
 * null and write failures into false.
 */
package app.stream

import android.content.Context

internal class SharedPrefsConfigStore(context: Context) : TextReader {
    /**
     * Uses the application context so the store does not hold on to the caller's context.
     */
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun read(): String? {
        return runCatching {
            prefs.getString(KEY_PAYLOAD, null)
        }.getOrNull()
    }

    override fun accepts(config: String): Boolean {
        return runCatching {
            // commit writes synchronously and its result becomes the return value; an exception
            // yields false.
            prefs.edit().putString(KEY_PAYLOAD, config).commit()
        }.getOrDefault(false)
    }

    private companion object {
        const val PREFS_NAME = "dc_sdk_config"
        const val KEY_PAYLOAD = "box"
    }
}
