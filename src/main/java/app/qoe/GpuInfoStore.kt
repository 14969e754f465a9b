/*
 * Persists a GPU model tied to a fingerprint, plus a pending probe record (probe fingerprint and
 * attempt count), in SharedPreferences. Probe attempts are written with commit, so the caller
 * learns whether the write succeeded. Saving GPU info stores the fingerprint and model and clears
 * the probe record in a single edit that is applied asynchronously.
 */
package app.qoe

import android.content.SharedPreferences

internal class GpuInfoStore(private val prefs: SharedPreferences) : StorageAccess {
    override fun getGpuModel(): String? = prefs.getString(KEY_GPU_MODEL, null)
    override fun getGpuProbeFingerprint(): String? = prefs.getString(KEY_GPU_PROBE_FINGERPRINT, null)

    /**
     * All four changes go into one editor, so the stored model and the removal of the probe keys
     * are applied together.
     */
    override fun saveGpuInfo(fingerprint: String, model: String) {
        prefs.edit()
            .putString(KEY_GPU_FINGERPRINT, fingerprint)
            .putString(KEY_GPU_MODEL, model)
            .remove(KEY_GPU_PROBE_FINGERPRINT)
            .remove(KEY_GPU_PROBE_ATTEMPTS)
            .apply()
    }

    /**
     * Returns 0 when no attempt has been recorded, including after saveGpuInfo has removed the
     * key.
     */
    override fun getGpuProbeAttempts(): Int = prefs.getInt(KEY_GPU_PROBE_ATTEMPTS, 0)
    override fun getGpuFingerprint(): String? = prefs.getString(KEY_GPU_FINGERPRINT, null)

    /**
     * Uses commit rather than apply, so the write blocks and the Boolean says whether it
     * succeeded. The attempts value is stored as given and is not incremented here.
     */
    override fun saveGpuProbeAttempt(fingerprint: String, attempts: Int): Boolean {
        return prefs.edit()
            .putString(KEY_GPU_PROBE_FINGERPRINT, fingerprint)
            .putInt(KEY_GPU_PROBE_ATTEMPTS, attempts)
            .commit()
    }

    private companion object {
        private const val KEY_GPU_FINGERPRINT = "gpu_fingerprint"
        private const val KEY_GPU_MODEL = "gpu_model"
        private const val KEY_GPU_PROBE_FINGERPRINT = "gpu_probe_fingerprint"
        private const val KEY_GPU_PROBE_ATTEMPTS = "gpu_probe_attempts"
    }
}
