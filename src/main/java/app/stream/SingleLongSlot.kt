package app.stream

/** Single-slot holder that matches and consumes one pending Long value. */
internal class SingleLongSlot {
    private var pendingValue: Long? = null

    fun clear() { pendingValue = null }
    /**
     * Arming inactive clears the slot.
     */
    fun arm(value: Long, active: Boolean) { pendingValue = if (active) value else null }
    /**
     * Null never matches, even when nothing is pending.
     */
    fun matches(value: Long?): Boolean = value != null && value == pendingValue

    fun consume(value: Long?): Boolean {
        // Only a match consumes the pending value.
        if (!matches(value)) return false
        pendingValue = null
        return true
    }
}
