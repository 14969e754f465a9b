/*
 * Builds persistent storage keys by appending an identifier to a fixed table-and-column prefix.
 * The id is appended unchanged, so a null id yields the text null.
 */
package app.install;

/**
 * 中文：持久化 payload JSON 键命名约定。
 */
public abstract class PayloadKeys {
    public static final String completedEventsPayloadKey(String resourceId) {
        return "completed_events.canonical_payload." + resourceId;
    }

    public static final String outboxCanonicalPayloadKey(String idempotencyKey) {
        return "delivery_outbox.canonical_payload." + idempotencyKey;
    }

    public static final String outboxPayloadJsonKey(String idempotencyKey) {
        return "delivery_outbox.payload_json." + idempotencyKey;
    }
}
