package app.qoe

import app.stream.Logger
import java.util.Collections

/**
 * Registry of optional QoE custom fields and the set of fields currently enabled
 * through the `qoe_custom_fields` metadata entry.
 */
object QoeCustomFields {
    // Audio device / audio pipeline diagnostics
    val optionalFields = setOf(
        "threadCount",
        "echoPlayoutDb", "echoSendDb", "echoFarActiveMs",
        "zeroPct", "leak50", "leak90",
        "leakN", "leakCap50", "leakCap90",
        "nearIdle50", "nearAct",
        "aOutLeak50", "aOutLeak90",
        "playClipPct", "audioRoute", "outputVolume", "outputChannels",
        "sessionMode", "ioBufMs", "vpioRestarts", "audioUpMs",
        "playGlitches", "aecMode", "cfgReason",
        "audioSource", "hwAecFx",
        "selfEchoCorr", "selfEchoLagMs", "selfEchoDb",
    )

    val signalEvents = setOf(
        "AUDIO_CONFIG_CHANGED",
        "ECHO_SUSPECTED",
    )

    /** Fields enabled by the last `qoe_custom_fields` value; empty by default. */
    @Volatile
    var enabledFields: Set<String> = emptySet()
        private set

    /** Parses the comma-separated `qoe_custom_fields` entry and logs when the set changes. */
    fun updateEnabledFields(metadata: Map<String, Any?>?) {
        // A missing or non-string entry leaves the current set untouched, while an empty string
        // clears it.
        val raw = metadata?.get("qoe_custom_fields") as? String ?: return
        // Blank items are dropped, so "a, ,b" gives {a, b}. Names are not checked against
        // optionalFields.
        val parsed = raw.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        // Compare and assign happen under one lock so each change is seen and logged once.
        val unchanged = synchronized(this) {
            (parsed == enabledFields).also { enabledFields = parsed }
        }
        if (!unchanged) {
            Logger.info(
                "QoeCustomFields",
                "qoe custom fields: ${if (parsed.isEmpty()) "(empty)" else parsed.joinToString(",")}",
            )
        }
    }

    /** Copies the `qoe_custom_fields` entry of [routeMetadata], if any, into [wireMetadata]. */
    fun metadataWithControl(
        wireMetadata: Map<String, Any?>,
        routeMetadata: Map<String, Any?>,
    ): Map<String, Any?> {
        // A null entry counts as absent.
        val control = routeMetadata["qoe_custom_fields"]
            ?: return wireMetadata
        // wireMetadata itself is never modified; the result is a read-only copy.
        return Collections.unmodifiableMap(
            LinkedHashMap(wireMetadata).apply {
                put("qoe_custom_fields", control)
            },
        )
    }

    /**
     * Puts an optional field into the map. Keys outside [optionalFields] are logged and
     * dropped; null values are skipped.
     */
    fun MutableMap<String, Any?>.putOptionalField(key: String, value: Any?) {
        // The registration check comes before the null check so unknown keys are logged even with
        // null values.
        if (key !in optionalFields) {
            Logger.error("QoeCustomFields", "optional qoe field '$key' is not registered, dropped")
            return
        }
        value ?: return
        this[key] = value
    }

    /** True for a registered optional field that is not currently enabled. */
    fun isFieldDisabled(field: String): Boolean = field in optionalFields && field !in enabledFields
}
