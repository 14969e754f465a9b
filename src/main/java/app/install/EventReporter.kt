package app.install

import java.nio.ByteBuffer
import java.security.SecureRandom

/**
 * Event delivery: events wait in the encrypted outbox ([store]) and the due ones are POSTed to
 * /event, or /report/active for active events, once [ready] says attribution has finished.
 */
internal class EventReporter(
    serverUrl: String,
    val appKey: String,
    private val client: ApiClient,
    val store: EventOutbox,
    private val appVersion: String,
    private val osVersion: String,
    private val ready: () -> Boolean,
    private val log: (String) -> Unit,
) {
    private val baseUrl = serverUrl.trimEnd('/')

    /** Monotonic time before which [flush] sends nothing. */
    @Volatile
    var nextRetryAt = 0L

    @Volatile
    var failureCount = 0

    fun monotonicClock(): Long = (ClockSource.clock.invoke() as Number).toLong()

    /** Milliseconds until the earliest queued event is due; null while the outbox is empty. */
    fun nextDelayMillis(): Long? = store.oldestId(true)?.let { (it - System.currentTimeMillis()).coerceAtLeast(0L) }

    /**
     * Queues one event and returns its id. The id is derived from the app key, installation, type
     * and occurrence key (the [idempotencyKey], or the current hour for an active event), so a
     * repeated report maps to the same event.
     */
    fun enqueue(type: String, installationId: String, idempotencyKey: String?, params: Map<String, String>): String {
        requireValidField(installationId, "installationId")
        val occurredAt = DateUtils.formatIsoNow()
        val occurrenceKey = idempotencyKey ?: activeKey(occurredAt.substring(0, 10), occurredAt.substring(11, 13))
        val eventId = UuidDeriver.deriveUuid(appKey, installationId, type, occurrenceKey)
        val offset = DateUtils.currentTimeStamp()
        store.upsert(
            Event(
                eventId, type, occurrenceKey, occurredAt, params, installationId,
                if (type == "active") "active" else "event", idempotencyKey,
                canonical(type, occurrenceKey, occurredAt, installationId, params),
                0, 0L, "", offset ?: 0L, offset != null, offset != null,
            ),
        )
        return eventId
    }

    fun activePayload(installationId: String, wakeDate: String): String =
        canonical("active", wakeDate, wakeDate, installationId, emptyMap())

    private fun canonical(type: String, occurrenceKey: String, occurredAt: String, installationId: String, params: Map<String, String>): String =
        StringBuilder().also {
            JsonCodec.writeValue(
                linkedMapOf(
                    "appKey" to appKey,
                    "installationId" to installationId,
                    "type" to type,
                    "occurrenceKey" to occurrenceKey,
                    "occurredAt" to occurredAt,
                    "params" to params,
                    "appVersion" to appVersion,
                    "osVersion" to osVersion,
                    "platform" to "android",
                    "sdkVersion" to "0.6.39",
                ),
                it,
            )
        }.toString()

    /**
     * Sends each due event and moves it to completed_events. A refused event is dropped, a
     * retryable one gets its next attempt recorded, and a network failure is rethrown after that
     * so the delivery scheduler backs off. [installationId] names the owner for the log.
     */
    fun flush(installationId: String) {
        if (!ready() || monotonicClock() < nextRetryAt) return
        val now = System.currentTimeMillis()
        @Suppress("UNCHECKED_CAST")
        for (event in store.listEligible(now, 100, true) as List<Event>) {
            try {
                client.send(baseUrl + if (event.endpoint == "active") "/report/active" else "/event", event.canonicalPayload)
                store.update(event.eventId, event.canonicalPayload)
            } catch (e: HttpException) {
                if (e.retryable) {
                    store.insert(event.eventId, "HTTP ${e.statusCode}", now, e.retryAfter, true)
                } else {
                    store.remove(event.eventId)
                    log("Install+ dropped event ${event.type} of $installationId: HTTP ${e.statusCode}")
                }
            } catch (e: SdkException) {
                store.insert(event.eventId, e.javaClass.simpleName, now, null, false)
                if (e is RetryableNetworkException) {
                    failureCount++
                    throw e
                }
            }
        }
        failureCount = 0
    }

    companion object {
        @JvmField
        val random = SecureRandom()

        /** Name-space bytes of the derived event ids: those of [IdUtils.NAMESPACE_UUID]. */
        @JvmStatic
        val keyBytes: ByteArray by lazy {
            ByteBuffer.allocate(16)
                .putLong(IdUtils.NAMESPACE_UUID.mostSignificantBits)
                .putLong(IdUtils.NAMESPACE_UUID.leastSignificantBits)
                .array()
        }

        fun requireValidField(value: String, name: String) {
            if (value.isEmpty()) throw ConfigurationException("$name is required", null)
        }

        /** The occurrence key of the active event for [date] (yyyy-MM-dd) and [hour] (HH). */
        fun activeKey(date: String, hour: String): String = "${date}T$hour"
    }
}
