/*
 * Returns a stored GPU renderer when the fingerprint matches, and otherwise runs the supplied
 * probe, persisting an attempt count before probing and the sanitized result after.
 */
package app.qoe

import app.stream.SdkManager

internal object GpuRendererCache {
    /**
     * 同一 fingerprint 已有探测结果时直接复用；否则最多探测两次。
     */
    fun resolve(storage: StorageAccess, fingerprint: String, probe: () -> String?): String? {
        if (storage.gpuFingerprint == fingerprint) return storage.gpuModel?.takeIf { it.isNotEmpty() }
        val currentAttempts = if (storage.gpuProbeFingerprint == fingerprint) storage.gpuProbeAttempts else 0
        if (currentAttempts >= 2) return null

        val nextAttempts = currentAttempts + 1
        // Because the count is saved before probe() runs, a probe that never returns still uses up
        // an attempt; if the save fails, nothing is probed.
        if (!storage.saveGpuProbeAttempt(fingerprint, nextAttempts)) return null
        val renderer = SdkManager.sanitizeValue(probe())
        storage.saveGpuInfo(fingerprint, renderer)
        return renderer.takeIf { it.isNotEmpty() }
    }
}
