/*
 * Turns a decoded JSON map of a stored attribution snapshot into an AttributionRecord, accepting
 * only schema version 1. parseSnapshot reads the top-level ids and tokens, an optional fingerprint
 * object and an optional clipboard diagnostics object. The three require helpers check presence
 * and type of mandatory fields and route violations through ThrowHelper.fail. Optional fields fall
 * back to null, an empty string or an empty list. Schema and shape errors in the snapshot itself
 * raise StorageException with code 6.
 */
package app.install;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class SnapshotParser {
    /**
     * The version is checked first, then the fingerprint, then the top-level ids, so a bad schema
     * version is reported before any field error.
     */
    public static final AttributionRecord parseSnapshot(Map obj) {
        Object rawVersion = obj.get("schemaVersion");
        // Any numeric type is accepted, while a string such as "1" counts as missing.
        Number versionNumber = rawVersion instanceof Number ? (Number) rawVersion : null;
        if (versionNumber == null) {
            throw new StorageException("snapshot schemaVersion missing", null, 6);
        }
        // intValue truncates, so a stored 1.5 becomes 1 and passes the version check.
        int schemaVersion = versionNumber.intValue();
        if (schemaVersion != 1) {
            throw new StorageException("snapshot schemaVersion unsupported: " + schemaVersion, null, 6);
        }
        Object raw = obj.get("fingerprint");
        AttributionInfo fp;
        // An absent or JSON-null fingerprint is allowed and yields a record without one; a present
        // non-object is rejected.
        if (raw == null) {
            fp = null;
        } else {
            Map o = raw instanceof Map ? (Map) raw : null;
            if (o == null) {
                throw new StorageException("snapshot fingerprint JSON must be an object", null, 6);
            }
            // platform, tz, lang, localIp and appVersion must exist as strings but may be empty.
            String platform = requireString(o, "platform", true);
            // sw and sh are truncated to int and sp is narrowed to float; for example, 1080.0
            // becomes 1080.
            int sw = requireNumber(o, "sw").intValue();
            int sh = requireNumber(o, "sh").intValue();
            float sp = requireNumber(o, "sp").floatValue();
            String timezone = requireString(o, "tz", true);
            String appLanguage = requireString(o, "lang", true);
            // model, brand and osv must be present but may hold JSON null, which is kept as an
            // empty string.
            String deviceModel = requireNullableString(o, "model");
            String deviceBrand = requireNullableString(o, "brand");
            String osVersion = requireNullableString(o, "osv");
            String localIp = requireString(o, "localIp", true);
            String appVersion = requireString(o, "appVersion", true);
            // Read as long so millisecond timestamps beyond the int range are kept intact.
            long installedAtMs = requireNumber(o, "installedAtMs").longValue();
            Object rawSimulator = o.get("isSimulator");
            Boolean simulator = rawSimulator instanceof Boolean ? (Boolean) rawSimulator : null;
            // isSimulator has no default and must be a real boolean, so a stored "true" string is
            // rejected.
            if (simulator == null) {
                throw new StorageException("snapshot isSimulator missing", null, 6);
            }
            boolean isSimulator = simulator;
            Object rawUidStatus = o.get("deviceUidStatus");
            // The next four fields are lenient: absence or a wrong type becomes an empty string
            // rather than an error.
            String deviceUidStatus = rawUidStatus instanceof String ? (String) rawUidStatus : "";
            Object rawNetType = o.get("netType");
            String netType = rawNetType instanceof String ? (String) rawNetType : "";
            Object rawInstaller = o.get("installer");
            String installer = rawInstaller instanceof String ? (String) rawInstaller : "";
            Object rawInitiator = o.get("initiator");
            String initiator = rawInitiator instanceof String ? (String) rawInitiator : "";
            Object rawLocalIps = o.get("localIps");
            List localIps;
            // Non-string entries are dropped, so ["a", 5] yields the one-item list ["a"].
            if (rawLocalIps instanceof List) {
                localIps = new ArrayList();
                for (Object item : (List) rawLocalIps) {
                    if (item instanceof String) {
                        localIps.add(item);
                    }
                }
            } else {
                // A missing or non-list value gives an empty list rather than null.
                localIps = kotlin.collections.CollectionsKt.emptyList();
            }
            fp = new AttributionInfo(platform, sw, sh, sp, timezone, appLanguage, deviceModel, deviceBrand,
                    osVersion, localIp, appVersion, installedAtMs, isSimulator, deviceUidStatus, netType,
                    installer, initiator, localIps);
        }
        // Both ids are mandatory and must be non-empty, unlike deviceUid, which may be an empty
        // string.
        String installationId = requireString(obj, "installationId", false);
        String attributionAttemptId = requireString(obj, "attributionAttemptId", false);
        String deviceUid = requireString(obj, "deviceUid", true);
        Object rawClipboardToken = obj.get("clipboardToken");
        // The three tokens are optional; a wrong type is treated like absence and becomes null.
        String clipboardToken = rawClipboardToken instanceof String ? (String) rawClipboardToken : null;
        Object rawStaticToken = obj.get("staticChannelToken");
        String staticChannelToken = rawStaticToken instanceof String ? (String) rawStaticToken : null;
        Object rawLaunchToken = obj.get("launchOpenToken");
        String launchOpenToken = rawLaunchToken instanceof String ? (String) rawLaunchToken : null;
        Object rawDiag = obj.get("clipboardDiag");
        // A clipboardDiag that is not an object is ignored rather than rejected, leaving the
        // diagnostics null.
        Map m = rawDiag instanceof Map ? (Map) rawDiag : null;
        ClipMatchResult clipboardDiag = null;
        if (m != null) {
            Object rawMimes = m.get("mimes");
            List mimes;
            if (rawMimes instanceof List) {
                mimes = new ArrayList();
                for (Object item : (List) rawMimes) {
                    if (item instanceof String) {
                        mimes.add(item);
                    }
                }
            } else {
                mimes = kotlin.collections.CollectionsKt.emptyList();
            }
            Object rawItems = m.get("items");
            // -1 stands for an absent or non-numeric items count.
            int items = rawItems instanceof Number ? ((Number) rawItems).intValue() : -1;
            Object rawResult = m.get("result");
            String result = rawResult instanceof String ? (String) rawResult : null;
            // Without a string result the whole diagnostics block is discarded, even if its other
            // fields are present.
            if (result != null) {
                // The builder forms the base from the three core fields. The optional fields are
                // then layered on through copy, which reuses the base's own mimes, items and
                // result.
                ClipMatchResult base = ResultBuilder.INSTANCE.buildPayload(mimes, items, result);
                Object rawWaitMs = m.get("waitMs");
                // Each optional diagnostic stays null when absent or mistyped, so a missing value
                // is kept distinct from zero or false.
                Integer waitMs = rawWaitMs instanceof Number ? Integer.valueOf(((Number) rawWaitMs).intValue()) : null;
                Object rawTimedOut = m.get("timedOut");
                Boolean timedOut = rawTimedOut instanceof Boolean ? (Boolean) rawTimedOut : null;
                Object rawMatchMode = m.get("matchMode");
                String matchMode = rawMatchMode instanceof String ? (String) rawMatchMode : null;
                Object rawClipTs = m.get("clipTsMs");
                Long clipTsMs = rawClipTs instanceof Number ? Long.valueOf(((Number) rawClipTs).longValue()) : null;
                Object rawMarkerState = m.get("markerState");
                String markerState = rawMarkerState instanceof String ? (String) rawMarkerState : null;
                Object rawMarkerTail = m.get("markerTail");
                Integer markerTail =
                        rawMarkerTail instanceof Number ? Integer.valueOf(((Number) rawMarkerTail).intValue()) : null;
                Object rawTailLower = m.get("tailLower");
                Boolean tailLower = rawTailLower instanceof Boolean ? (Boolean) rawTailLower : null;
                Object rawMarkerItem = m.get("markerItem");
                Integer markerItem =
                        rawMarkerItem instanceof Number ? Integer.valueOf(((Number) rawMarkerItem).intValue()) : null;
                Object rawHtmlLen = m.get("htmlLen");
                Integer htmlLen = rawHtmlLen instanceof Number ? Integer.valueOf(((Number) rawHtmlLen).intValue()) : null;
                Object rawPlainLen = m.get("plainLen");
                Integer plainLen =
                        rawPlainLen instanceof Number ? Integer.valueOf(((Number) rawPlainLen).intValue()) : null;
                Object rawPlainCls = m.get("plainCls");
                String plainCls = rawPlainCls instanceof String ? (String) rawPlainCls : null;
                Object rawCand13 = m.get("cand13");
                Integer cand13 = rawCand13 instanceof Number ? Integer.valueOf(((Number) rawCand13).intValue()) : null;
                Object rawAppState = m.get("appState");
                clipboardDiag = base.copy(base.getMimes(), base.getItems(), base.getResult(), waitMs, timedOut, matchMode, clipTsMs, markerState,
                        markerTail, tailLower, markerItem, htmlLen, plainLen, plainCls, cand13,
                        rawAppState instanceof String ? (String) rawAppState : null);
            }
        }
        // schemaVersion is always 1 here, since any other value threw above.
        return new AttributionRecord(schemaVersion, installationId, attributionAttemptId, deviceUid, clipboardToken,
                staticChannelToken, fp, launchOpenToken, clipboardDiag);
    }

    /**
     * The key must be present. A null value maps to an empty string. Other types go to
     * ThrowHelper.fail, and null is returned only after that call.
     */
    public static final String requireNullableString(Map obj, String key) {
        // containsKey separates a missing key, which is reported, from a key explicitly mapped to
        // null, which is accepted.
        if (obj.containsKey(key)) {
            Object value = obj.get(key);
            if (value == null) {
                return "";
            }
            String string = value instanceof String ? (String) value : null;
            if (string != null) {
                return string;
            }
            ThrowHelper.fail("stored JSON field must be string or null: ", key);
        } else {
            ThrowHelper.fail("stored JSON missing required nullable string field: ", key);
        }
        return null;
    }

    /**
     * With allowEmpty false, an empty string is handed to ThrowHelper.fail like a missing one.
     */
    public static final String requireString(Map obj, String key, boolean allowEmpty) {
        // get returns null both for an absent key and for a JSON null, so both count as missing; a
        // value of another type, such as a number, is reported as missing too.
        Object value = obj.get(key);
        String string = value instanceof String ? (String) value : null;
        if (string != null) {
            // Example: "" with allowEmpty true is returned as is; with allowEmpty false it is
            // reported as an empty field.
            if (allowEmpty || string.length() != 0) {
                return string;
            }
            ThrowHelper.fail("stored JSON has empty required string field: ", key);
        } else {
            ThrowHelper.fail("stored JSON missing required string field: ", key);
        }
        return null;
    }

    /**
     * Accepts any Number subtype and leaves the narrowing to callers, which use intValue,
     * floatValue or longValue.
     */
    public static final Number requireNumber(Map obj, String key) {
        Object value = obj.get(key);
        Number number = value instanceof Number ? (Number) value : null;
        if (number != null) {
            return number;
        }
        ThrowHelper.fail("stored JSON missing required number field: ", key);
        return null;
    }
}
