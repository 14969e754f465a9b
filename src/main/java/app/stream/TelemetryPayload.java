package app.stream;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import wa.m0;

/**
 * Base class holding only static helpers; the alias table is shared by every payload built here.
 */
public abstract class TelemetryPayload {

    // Maps camelCase keys to their snake_case payload names
    public static final Map keyAliases = m0.l(
            va.n_2.a("networkAvailable", "network_available"),
            va.n_2.a("isReconnecting", "is_reconnecting"),
            va.n_2.a("reconnectAttempt", "reconnect_attempt"),
            va.n_2.a("recoveryAttempt", "reconnect_attempt"),
            va.n_2.a("maxAttempts", "max_attempts"),
            va.n_2.a("remainingAttempts", "remaining_attempts"),
            va.n_2.a("retryIntervalMs", "retry_interval_ms"),
            va.n_2.a("recoveryId", "recovery_id"),
            va.n_2.a("recoveryElapsedMs", "recovery_elapsed_ms"),
            va.n_2.a("frameSnapshotUsed", "frame_snapshot_used"),
            va.n_2.a("targetMigrationId", "target_migration_id"),
            va.n_2.a("errorCode", "error_code"),
            va.n_2.a("rootErrorCode", "root_error_code"),
            va.n_2.a("classificationSource", "classification_source"),
            va.n_2.a("transportDetailCode", "transport_detail_code"),
            va.n_2.a("nativeErrorDomain", "native_error_domain"),
            va.n_2.a("nativeErrorName", "native_error_name"),
            va.n_2.a("nativeCode", "native_code"),
            va.n_2.a("httpStatus", "http_status"),
            va.n_2.a("tokenExpiryDeltaSec", "token_expiry_delta_sec"),
            va.n_2.a("windowRemainingMs", "window_remaining_ms"),
            va.n_2.a("failureId", "failure_id"),
            va.n_2.a("serverRequestId", "server_request_id"));

    /**
     * A null map is treated as empty and protocol must be non-null. Caller keys go in first and
     * the four fixed fields are written last.
     */
    public static final Map buildEventPayload(boolean isReconnecting, String protocol, boolean networkAvailable, boolean videoAvailable, Map map) {
        protocol.getClass();
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        if (map == null) {
            map = m0.h();
        }
        // Unaliased keys are copied as they are
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            String key = (String) entry.getKey();
            Object value = entry.getValue();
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
                // An entry already stored under its snake_case name wins over a camelCase alias.
                // Both reconnectAttempt and recoveryAttempt map to reconnect_attempt, so whichever
                // comes first in the map's iteration order is kept.
                linkedHashMap.putIfAbsent(alias, value);
            }
        }
        // Written last so they overwrite any caller value, e.g. a network_available entry in map
        // is replaced by the argument.
        linkedHashMap.put("protocol", protocol);
        linkedHashMap.put("network_available", Boolean.valueOf(networkAvailable));
        linkedHashMap.put("video_available", Boolean.valueOf(videoAvailable));
        linkedHashMap.put("is_reconnecting", Boolean.valueOf(isReconnecting));
        return linkedHashMap;
    }
}
