/*
 * Turns an upload response body into a QoeUploadResponse with code, message, accepted, serverTime
 * and policyVersion. Null, blank or unparseable bodies and missing or mistyped fields become nulls
 * instead of exceptions.
 */
package app.qoe;

import org.json.JSONObject;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.text.StringsKt;

public final class ResponseParser implements Parser {

    @Override
    public QoeUploadResponse parse(String body) {
        if (body == null || StringsKt.isBlank(body)) {
            return new QoeUploadResponse(null, null, null, null, null);
        }

        Object resultObj;
        try {
            resultObj = new JSONObject(body);
        } catch (Throwable e) {
            // Any parse error, including malformed JSON, is wrapped as a Result failure and then
            // mapped to a null root just below.
            resultObj = ResultKt.createFailure(e);
        }
        JSONObject root = (JSONObject) (resultObj instanceof Result.Failure ? null : resultObj);
        if (root == null) {
            return new QoeUploadResponse(null, null, null, null, null);
        }

        return new QoeUploadResponse(
            parseInt(root, "code"),
            parseString(root, "message"),
            parseInt(root, "accepted"),
            parseLong(root, "serverTime"),
            parseString(root, "policyVersion")
        );
    }

    public final Integer parseInt(JSONObject root, String key) {
        Long value = parseLong(root, key);
        if (value == null) {
            return null;
        }
        // Narrowing check: 42 comes back as 42, while 3000000000 wraps to a negative int whose
        // long value differs, so the result is null.
        Integer result = (int) (long) value;
        return result.longValue() == value ? result : null;
    }

    public final Long parseLong(JSONObject root, String key) {
        Object value = optValue(root, key);
        if (value instanceof Number) {
            // Fractional numbers are truncated, so 2.9 becomes 2.
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            // Numeric strings such as "17" are accepted. Non-numeric strings and any other type
            // give null.
            return StringsKt.toLongOrNull((String) value);
        }
        return null;
    }

    public final String parseString(JSONObject root, String key) {
        Object value = optValue(root, key);
        // Non-string values such as numbers give null rather than being turned into text.
        return (value == null || !(value instanceof String)) ? null : (String) value;
    }

    public final Object optValue(JSONObject root, String key) {
        // An absent key and a JSON null both yield null.
        if (!root.has(key) || root.isNull(key)) {
            return null;
        }
        return root.opt(key);
    }
}
