// Stand-in for the control plane's QoE ingest route, POST /v2/qoe/batch (JDK com.sun.net.httpserver handler).
package controlplane;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;

/**
 * Checks the ingest key and the batch JSON, keeps the events it accepts (a recordId is counted
 * once) and answers {code, accepted, policyVersion}. A wrong key is answered 401; while
 * failuresLeft is above zero each batch is answered 500 (an ingest outage).
 */
public final class QoeBatchHandler implements HttpHandler {
    private static final Set<String> TYPES = Set.of("SESSION_START", "SESSION_END", "PERIOD_REPORT", "EVENT");

    public volatile String ingestKey = "YOUR_QOE_INGEST_KEY";
    public volatile String policyVersion;
    public volatile int failuresLeft;
    public final List<JSONObject> events = new ArrayList<>();
    public final List<Integer> answers = new ArrayList<>();
    private final Set<String> recordIds = new LinkedHashSet<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, new JSONObject().put("code", 405).put("message", "method_not_allowed"));
            } else if (!ingestKey.equals(exchange.getRequestHeaders().getFirst("X-QoE-Key"))) {
                answer(exchange, 401, new JSONObject().put("code", 401).put("message", "invalid_key"));
            } else if (failuresLeft > 0) {
                failuresLeft--;
                answer(exchange, 500, new JSONObject().put("code", 500).put("message", "ingest_unavailable"));
            } else {
                JSONArray batch = readBatch(exchange);
                if (batch == null) {
                    answer(exchange, 400, new JSONObject().put("code", 400).put("message", "invalid_batch"));
                    return;
                }
                int accepted = 0;
                synchronized (this) {
                    for (int i = 0; i < batch.length(); i++) {
                        JSONObject event = batch.getJSONObject(i);
                        if (recordIds.add(event.getString("recordId"))) {
                            events.add(event);
                            accepted++;
                        }
                    }
                }
                answer(exchange, 200, new JSONObject().put("code", 0).put("accepted", accepted)
                        .put("serverTime", System.currentTimeMillis()).putOpt("policyVersion", policyVersion));
            }
        } catch (Exception e) {
            answer(exchange, 500, new JSONObject(java.util.Map.of("code", 500, "message", String.valueOf(e.getMessage()))));
        }
    }

    public synchronized int eventCount() {
        return events.size();
    }

    public synchronized int countOf(String type) {
        int n = 0;
        for (JSONObject event : events) {
            if (type.equals(event.optString("eventType", event.optString("type")))) n++;
        }
        return n;
    }

    /** The events array of a well-formed batch, or null. */
    private static JSONArray readBatch(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        JSONObject root;
        try {
            root = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
        JSONArray events = root.optJSONArray("events");
        if (root.optInt("schemaVersion") != 2 || root.optString("batchId").isEmpty()
                || !"android".equals(root.optString("platform")) || events == null || events.length() == 0) {
            return null;
        }
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            if (event == null || !TYPES.contains(event.optString("type")) || event.optString("sessionId").isEmpty()
                    || !event.has("seq") || event.optString("recordId").length() != 64) {
                return null;
            }
        }
        return events;
    }

    private void answer(HttpExchange exchange, int status, JSONObject body) throws IOException {
        synchronized (this) {
            answers.add(status);
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
