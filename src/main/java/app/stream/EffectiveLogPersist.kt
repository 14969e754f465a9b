/*
 * Holds one immutable record of effective log settings: a state, a level, two identifier strings,
 * an epoch and a publish sequence number. Equality and hashing are written out by hand over all
 * six fields, so two records match only when every field matches, and DEFAULT gives a shared
 * starting record.
 */
package app.stream

class EffectiveLogPersist(
    val state: LogEffective,
    val level: LogLevel,
    val installId: String,
    val controlPlane: String,
    val identityEpoch: Long,
    val publishSeq: Long
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EffectiveLogPersist) return false
        if (state != other.state) return false
        if (level != other.level) return false
        if (installId != other.installId) return false
        if (controlPlane != other.controlPlane) return false
        if (identityEpoch != other.identityEpoch) return false
        if (publishSeq != other.publishSeq) return false
        return true
    }

    override fun hashCode(): Int {
        var result = state.hashCode()
        result = 31 * result + level.hashCode()
        result = 31 * result + installId.hashCode()
        result = 31 * result + controlPlane.hashCode()
        // Long.hashCode folds the high and low 32 bits together, so epochs that differ only in
        // their upper bits still change the hash.
        result = 31 * result + identityEpoch.hashCode()
        result = 31 * result + publishSeq.hashCode()
        return result
    }
    override fun toString(): String {
        return "EffectiveLogPersist(state=$state, level=$level, installId=$installId, controlPlane=$controlPlane, identityEpoch=$identityEpoch, publishSeq=$publishSeq)"
    }

    companion object {
        /**
         * The baseline uses UNSET, INFO, empty identifiers and zero for both counters; because
         * equals compares values, any record built from these same values equals DEFAULT.
         */
        val DEFAULT: EffectiveLogPersist = EffectiveLogPersist(LogEffective.UNSET, LogLevel.INFO, "", "", 0L, 0L)
    }
}
