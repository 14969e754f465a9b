/*
 * Keeps one install id in a private preferences file. Callers choose between a blocking save that
 * reports success and a fire-and-forget save.
 */
package app.qoe

import android.content.Context

internal class InstallIdStore(context: Context) : KeyValueStore {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun saveInstallIdSync(value: String): Boolean {
        return prefs.edit().putString(KEY_INSTALL_ID, value).commit()
    }

    override fun saveInstallIdAsync(value: String) {
        prefs.edit().putString(KEY_INSTALL_ID, value).apply()
    }

    /**
     * Returns null until a save has run.
     */
    override fun get(): String? = prefs.getString(KEY_INSTALL_ID, null)

    private companion object {
        const val PREFS_NAME = "dc_qoe_ids"
        const val KEY_INSTALL_ID = "install_id"
    }
}
