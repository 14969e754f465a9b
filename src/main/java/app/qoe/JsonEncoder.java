/*
 * Serializes an upload batch into a JSON string by hand. It writes the top-level batch fields,
 * then an "events" array with one object per queued record, and each record's map gains a recordId
 * from RecordHasher. appendValue picks an encoding by runtime type and recurses through
 * appendObject and appendArray for maps, iterables and object arrays. appendString does the
 * escaping. Null values are left out entirely. A value that cannot be written, a NaN or infinite
 * float, is undone by cutting the builder back to its length before the separator, so no stray
 * comma or key stays behind.
 */
package app.qoe;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

public final class JsonEncoder implements Signer {

    @Override
    public String encode(QoeBatch batch) throws IOException, NoSuchAlgorithmException {
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        // schemaVersion is the one field written with first=true, so no comma goes before it.
        appendField(sb, "schemaVersion", batch.getSchemaVersion(), true);
        appendField(sb, "batchId", batch.getBatchId());
        appendField(sb, "platform", batch.getPlatform());
        appendField(sb, "appPackage", batch.getAppPackage());
        appendField(sb, "appName", batch.getAppName());
        appendField(sb, "appVersion", batch.getAppVersion());
        appendField(sb, "sdkVersion", batch.getSdkVersion());
        appendField(sb, "installId", batch.getInstallId());
        appendField(sb, "sentTs", batch.getSentTs());

        sb.append(",\"events\":[");
        int index = 0;
        for (QoeQueuedRecord queued : batch.getEvents()) {
            if (index > 0) {
                sb.append(',');
            }
            QoeRecord record = queued.getRecord();
            // The record map is copied into a LinkedHashMap, so adding recordId leaves the
            // record's own map unchanged and keeps toMap's key order, with a new recordId key
            // going last.
            Map<String, Object> payload = new LinkedHashMap<>(record.toMap());
            // peerUserId goes into the hash only when it is a String. A missing key or any other
            // type hashes as null.
            Object peerUserId = record.getFields().get("peerUserId");
            payload.put("recordId", RecordHasher.INSTANCE.hash(batch.getSdkChannel(), batch.getAppPackage(),
                record.getSessionId(), peerUserId instanceof String ? (String) peerUserId : null, record.getSeq(), record.getType().getWireName()));
            appendObject(sb, payload);
            index++;
        }
        sb.append("]}");
        return sb.toString();
    }

    private void appendField(StringBuilder sb, String key, Object value) {
        appendField(sb, key, value, false);
    }

    public final void appendField(StringBuilder sb, String key, Object value, boolean first) {
        if (value == null) {
            return;
        }
        // The length is saved before the comma, so a rejected value removes comma, key and colon
        // together. For example, a NaN drops the whole ",\"key\":" text.
        int length = sb.length();
        if (!first) {
            sb.append(',');
        }
        appendString(sb, key);
        sb.append(':');
        if (!appendValue(sb, value)) {
            sb.setLength(length);
        }
    }

    /**
     * Returns false only for a NaN or infinite Double or Float. The order of checks matters:
     * String, Boolean and Number come before containers. Any other type is written as its toString
     * in quotes.
     */
    public final boolean appendValue(StringBuilder sb, Object value) {
        if (value instanceof String) {
            appendString(sb, (String) value);
            return true;
        }
        if (value instanceof Boolean) {
            sb.append(((Boolean) value).booleanValue());
            return true;
        }
        if (value instanceof Number) {
            Number number = sanitizeNumber((Number) value);
            if (number == null) {
                return false;
            }
            // Numbers go out through their toString, so Long 5 becomes 5 and Double 1.5 becomes
            // 1.5.
            sb.append(number);
            return true;
        }
        if (value instanceof Map) {
            // Only entries with String keys are kept.
            Collection<Pair<String, ?>> entries = new ArrayList<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object key = entry.getKey();
                String textKey = key instanceof String ? (String) key : null;
                if (textKey != null) {
                    entries.add(TuplesKt.to(textKey, entry.getValue()));
                }
            }
            // Non-String keys were dropped above. Null values inside the nested map are skipped
            // later by appendObject.
            appendObject(sb, MapsKt.toMap(entries));
            return true;
        }
        if (value instanceof Iterable) {
            appendArray(sb, (Iterable<?>) value);
            return true;
        }
        // Only reference arrays match Object[]. A primitive array such as int[] falls through to
        // the toString branch.
        if (value instanceof Object[]) {
            appendArray(sb, ArraysKt.asList((Object[]) value));
            return true;
        }
        appendString(sb, value.toString());
        return true;
    }

    // NaN and infinite values have no JSON representation.
    public final Number sanitizeNumber(Number number) {
        if (number instanceof Double) {
            return Double.isNaN(number.doubleValue()) || Double.isInfinite(number.doubleValue()) ? null : number;
        }
        if (number instanceof Float) {
            return Float.isNaN(number.floatValue()) || Float.isInfinite(number.floatValue()) ? null : number;
        }
        // Integer, Long and every other Number type besides Double and Float pass through
        // unchanged.
        return number;
    }

    public final void appendArray(StringBuilder sb, Iterable<?> values) {
        sb.append('[');
        boolean first = true;
        for (Object value : values) {
            // Null elements are dropped rather than written as null, so [1, null, 2] becomes
            // [1,2].
            if (value == null) {
                continue;
            }
            int length = sb.length();
            if (!first) {
                sb.append(',');
            }
            if (appendValue(sb, value)) {
                // first becomes false only after a value is actually written, so a skipped or
                // rolled-back leading element does not cause a leading comma.
                first = false;
            } else {
                sb.setLength(length);
            }
        }
        sb.append(']');
    }

    public final void appendObject(StringBuilder sb, Map<String, Object> payload) {
        sb.append('{');
        boolean first = true;
        for (Map.Entry<String, Object> entry : payload.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // A null value leaves its key out of the object entirely.
            if (value == null) {
                continue;
            }
            int length = sb.length();
            if (!first) {
                sb.append(',');
            }
            appendString(sb, key);
            sb.append(':');
            if (appendValue(sb, value)) {
                first = false;
            } else {
                sb.setLength(length);
            }
        }
        sb.append('}');
    }

    public final void appendString(StringBuilder sb, String value) {
        sb.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        sb.append("\\u");
                        String hex = Integer.toHexString(c);
                        sb.append(StringsKt.padStart(hex, 4, '0'));
                    } else {
                        sb.append(c);
                    }
                    break;
            }
        }
        sb.append('"');
    }
}
