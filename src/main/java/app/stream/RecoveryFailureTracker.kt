/*
 * Holds at most one recovery failure record and hands out its evidence once. recordFailure and
 * restoreRecord replace the record; consumeEvidence always clears it and returns the evidence only
 * for a fresh failure of the same recovery id.
 */
package app.stream

internal class RecoveryFailureTracker {
    private var record: RecoveryFailureRecord? = null

    fun clear() {
        record = null
    }

    fun recordFailure(
        recoveryId: Long,
        attempt: Int,
        errorCode: String?,
        transportDetailCode: String?,
        classificationSource: String? = null,
    ) {
        // Null values are dropped, and if every value is null the record stores null evidence
        // instead of an empty map.
        val evidence =
            mapOf(
                "errorCode" to errorCode,
                "transportDetailCode" to transportDetailCode,
                "classificationSource" to classificationSource,
            ).filterValues { it != null } as Map<String, String>
        record =
            RecoveryFailureRecord(
                recoveryId = recoveryId,
                attempt = attempt,
                evidence = evidence.takeIf { it.isNotEmpty() },
            )
    }

    fun restoreRecord(
        restoreHint: Boolean,
        durableRecoveryId: Long?,
        activeRecovery: DCLiveRecoverySnapshot?,
        evidence: Map<String, String>?,
    ): Boolean {
        val recoveryId = durableRecoveryId ?: return false
        // Without the hint, the durable id alone is enough, and the attempt count restarts at 0.
        if (!restoreHint) {
            record = RecoveryFailureRecord(recoveryId, 0, sanitizeEvidence(evidence))
            return true
        }
        val active = activeRecovery ?: return false
        // With the hint, the record is restored only when the active recovery has the same id, and
        // it takes that recovery's attempt count.
        if (active.recoveryId != recoveryId) return false
        record =
            RecoveryFailureRecord(
                recoveryId = recoveryId,
                attempt = active.attempt,
                evidence = sanitizeEvidence(evidence),
            )
        return true
    }

    fun consumeEvidence(
        recoveryId: Long,
        freshFailure: Boolean,
    ): Map<String, String> {
        val current = record
        // The record is cleared before the checks, so a call with a different id or a non-fresh
        // failure still discards it.
        record = null
        if (!freshFailure || current == null || current.recoveryId != recoveryId) return emptyMap()
        return current.evidence.orEmpty()
    }

    private companion object {
        // Evidence is kept only when both an error code and a classification source are present.
        fun sanitizeEvidence(evidence: Map<String, String>?): Map<String, String>? {
            if (evidence == null) return null
            // Both camelCase and snake_case keys count, so {error_code=E, classificationSource=S}
            // is kept and copied.
            val hasErrorCode = evidence["errorCode"] != null || evidence["error_code"] != null
            val hasSource = evidence["classificationSource"] != null || evidence["classification_source"] != null
            return if (hasErrorCode && hasSource) LinkedHashMap(evidence) else null
        }
    }
}
