/*
 * Builds the attribute map sent with a stream event. Caller entries are merged first, with known
 * camelCase keys renamed to snake_case, and then four fixed fields for protocol, network, video
 * and reconnect status are written last. Those fixed fields override any caller value under the
 * same names, and insertion order is kept in the returned LinkedHashMap.
 */
package app.stream;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public abstract class TelemetryPayload {

    // Maps camelCase keys to their snake_case payload names
    public static final Map keyAliases = MapsKt.mapOf(
            TuplesKt.to("networkAvailable", "network_available"),
            TuplesKt.to("isReconnecting", "is_reconnecting"),
            TuplesKt.to("reconnectAttempt", "reconnect_attempt"),
            TuplesKt.to("recoveryAttempt", "reconnect_attempt"),
            TuplesKt.to("maxAttempts", "max_attempts"),
            TuplesKt.to("remainingAttempts", "remaining_attempts"),
            TuplesKt.to("retryIntervalMs", "retry_interval_ms"),
            TuplesKt.to("recoveryId", "recovery_id"),
            TuplesKt.to("recoveryElapsedMs", "recovery_elapsed_ms"),
            TuplesKt.to("frameSnapshotUsed", "frame_snapshot_used"),
            TuplesKt.to("targetMigrationId", "target_migration_id"),
            TuplesKt.to("errorCode", "error_code"),
            TuplesKt.to("rootErrorCode", "root_error_code"),
            TuplesKt.to("classificationSource", "classification_source"),
            TuplesKt.to("transportDetailCode", "transport_detail_code"),
            TuplesKt.to("nativeErrorDomain", "native_error_domain"),
            TuplesKt.to("nativeErrorName", "native_error_name"),
            TuplesKt.to("nativeCode", "native_code"),
            TuplesKt.to("httpStatus", "http_status"),
            TuplesKt.to("tokenExpiryDeltaSec", "token_expiry_delta_sec"),
            TuplesKt.to("windowRemainingMs", "window_remaining_ms"),
            TuplesKt.to("failureId", "failure_id"),
            TuplesKt.to("serverRequestId", "server_request_id"));

    /**
     * A null map is treated as empty; protocol must be non-null or NullPointerException is thrown.
     */
    public static final Map buildEventPayload(boolean isReconnecting, String protocol, boolean networkAvailable, boolean videoAvailable, Map map) {
        protocol.getClass();
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        if (map == null) {
            map = MapsKt.emptyMap();
        }
        // Unaliased keys are copied as they are
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            String key = (String) entry.getKey();
            Object value = entry.getValue();
            // Aliased keys are held back in this pass, so a snake_case key the caller supplied
            // itself wins over an alias mapped onto it.
            if (!keyAliases.containsKey(key)) {
                linkedHashMap.put(key, value);
            }
        }
        // Aliased keys are added under their payload name unless already present
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            String key = (String) entry.getKey();
            Object value = entry.getValue();
            String alias = (String) keyAliases.get(key);
            if (alias != null) {
                // putIfAbsent also decides between reconnectAttempt and recoveryAttempt, which
                // share one target: the first met in map order keeps it. Example:
                // {reconnectAttempt=2, reconnect_attempt=5} gives reconnect_attempt=5, because the
                // first pass already stored 5.
                linkedHashMap.putIfAbsent(alias, value);
            }
        }
        // Written after the merge, so caller values for network_available or is_reconnecting,
        // aliased or not, are overwritten.
        linkedHashMap.put("protocol", protocol);
        linkedHashMap.put("network_available", Boolean.valueOf(networkAvailable));
        linkedHashMap.put("video_available", Boolean.valueOf(videoAvailable));
        linkedHashMap.put("is_reconnecting", Boolean.valueOf(isReconnecting));
        return linkedHashMap;
    }
}
