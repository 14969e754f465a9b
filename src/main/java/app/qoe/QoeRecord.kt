/*
 * Represents one QoE record and turns it into the ordered key/value payload that is sent upstream.
 * toMap writes the envelope fields first, then copies the free-form fields, skipping reserved,
 * null, identity and disabled keys.
 */
package app.qoe

data class QoeRecord(
    val type: EventType,
    val sessionId: String,
    val seq: Int,
    val ts: Long,
    val sessionType: SessionType,
    val eventType: String?,
    val fields: Map<String, Any?>,
    val immediateTrigger: Boolean
) {
    companion object {
        private val reservedKeys = setOf(
            "type",
            "recordId",
            "sessionId",
            "seq",
            "ts",
            "sessionType",
            "recordScope",
            "eventType"
        )

        /**
         * These keys are left out of the payload unless the session is an RTC call.
         */
        private val identityKeys = setOf("userId", "peerUserId", "roomId")
    }

    private fun isFieldAllowed(key: String): Boolean {
        if (sessionType == SessionType.RTC_CALL) return true
        return key !in identityKeys
    }

    /**
     * Session start and end records always flush, as does any record flagged with
     * immediateTrigger.
     */
    fun shouldFlushImmediately(): Boolean = immediateTrigger || type == EventType.SESSION_START || type == EventType.SESSION_END

    fun isError(): Boolean {
        return type == EventType.EVENT && eventType.equals("ERROR", ignoreCase = true)
    }

    fun toMap(): Map<String, Any> {
        val payload = linkedMapOf<String, Any>()
        payload["type"] = type.wireName
        payload["sessionId"] = sessionId
        payload["seq"] = seq
        payload["ts"] = ts
        payload["sessionType"] = sessionType.name
        val peerUserId = fields["peerUserId"] as? String
        // A non-blank String peerUserId sets PEER scope, else SESSION. Scope is chosen even if
        // that key is filtered out later: a non-RTC record with peerUserId "p" gets PEER but no
        // peerUserId entry.
        payload["recordScope"] = if (peerUserId.isNullOrBlank()) "SESSION" else "PEER"
        if (!eventType.isNullOrBlank()) {
            payload["eventType"] = eventType
        }
        fields.forEach { (key, value) ->
            if (key in reservedKeys) return@forEach
            if (value == null) return@forEach
            if (!isFieldAllowed(key)) return@forEach
            if (QoeCustomFields.isFieldDisabled(key)) return@forEach
            payload[key] = value
        }
        return payload
    }
}
