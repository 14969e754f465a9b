/*
 * Runs a JDK HttpServer on a free loopback port with a QoeBatchHandler at /v2/qoe/batch, and
 * drives a QoeUploader against it. send builds an uploader from suppliers for the URL, the key and
 * the gzip flag, a status hook and an OkHttp client. It then blocks on the callback's outcome.
 * Tests change the handler's public fields between sends to choose the server's answer. A final
 * check covers Retry-After parsing in both its seconds and date forms.
 */
package app.qoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import controlplane.QoeBatchHandler;

import java.net.InetSocketAddress;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One POST of a batch to the stand-in's /v2/qoe/batch and the outcome the uploader reports. */
@RunWith(RobolectricTestRunner.class)
public class QoeUploaderTest {
    private HttpServer server;
    private final QoeBatchHandler ingest = new QoeBatchHandler();
    /**
     * The uploader's status hook completes this with an HTTP code. A CompletableFuture ignores
     * later completions, so it keeps the first send's status.
     */
    private final CompletableFuture<Integer> status = new CompletableFuture<>();

    @Before
    public void start() throws Exception {
        // Port 0 takes any free port, and backlog 0 uses the system default. send reads the real
        // port back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v2/qoe/batch", ingest);
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Builds a schemaVersion 2 batch of PLAY_START events for session s1. Each event has seq i and
     * a recordId of i as 64 zero-padded hex digits, so i=10 ends in "0a". Calls with the same
     * count give the same recordIds, and the resend check relies on that.
     */
    private static String batch(int events) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < events; i++) {
            list.put(new JSONObject().put("type", "EVENT").put("sessionId", "s1").put("seq", i).put("eventType", "PLAY_START")
                .put("recordId", String.format("%064x", i)));
        }
        return new JSONObject().put("schemaVersion", 2).put("batchId", "b1").put("platform", "android").put("events", list).toString();
    }

    /** Sends and returns {code, body-or-message, retryAfterMs} as seen by the callback. */
    private Object[] send(String body, boolean gzip) throws Exception {
        CompletableFuture<Object[]> result = new CompletableFuture<>();
        // The URL comes from a supplier that reads the bound port, which is only known once the
        // server has started.
        QoeUploader uploader = new QoeUploader(
            () -> "http://127.0.0.1:" + server.getAddress().getPort() + "/v2/qoe/batch",
            () -> "YOUR_QOE_INGEST_KEY", () -> gzip, status::complete, new okhttp3.OkHttpClient());
        // Success is mapped to code 200 with the response text. Failure keeps its code, message
        // and retry-after value.
        uploader.send(body, new ResultCallback() {
            @Override public void onSuccess(String text) { result.complete(new Object[]{200, text, null}); }
            @Override public void onFailure(int code, String message, Long retryAfterMs) { result.complete(new Object[]{code, message, retryAfterMs}); }
        });
        // The 10 s limit turns a hung upload into a TimeoutException instead of a stalled test.
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void acceptedEventsAreCountedOnceAndGzipIsReadBack() throws Exception {
        ingest.policyVersion = "p-1";
        Object[] ok = send(batch(30), true);
        QoeUploadResponse answer = new ResponseParser().parse((String) ok[1]);
        // An answer code of 0 marks the batch as taken, and accepted counts all 30 events.
        assertEquals(Integer.valueOf(0), answer.getCode());
        assertEquals(Integer.valueOf(30), answer.getAccepted());
        assertEquals("p-1", answer.getPolicyVersion());
        assertEquals(Integer.valueOf(200), status.get(1, TimeUnit.SECONDS));
        // A resent batch (same recordIds) is accepted as 0 new events.
        assertEquals(Integer.valueOf(0), new ResponseParser().parse((String) send(batch(30), false)[1]).getAccepted());
        // The handler holds 30 events in total across both sends, confirming the resend stored
        // nothing new.
        assertEquals(30, ingest.eventCount());
    }

    @Test
    public void rejectedKeyServerFailureAndBadJsonReachTheCallbackAsStatus() throws Exception {
        ingest.ingestKey = "another-key";
        Object[] denied = send(batch(1), false);
        assertEquals(401, denied[0]);
        // A key that differs from the handler's ingestKey gives 401, and the failure message is
        // the server's invalid_key text.
        assertEquals("invalid_key", denied[1]);
        ingest.ingestKey = "YOUR_QOE_INGEST_KEY";
        // One forced failure makes the next send get 500, and the send after it goes through
        // again.
        ingest.failuresLeft = 1;
        assertEquals(500, send(batch(1), false)[0]);
        // A body with schemaVersion 1 and no events is refused with 400 and reaches onFailure, not
        // onSuccess.
        assertEquals(400, send("{\"schemaVersion\":1}", false)[0]);
        assertEquals(200, send(batch(1), false)[0]);
        // A numeric Retry-After is in seconds: 120 × 1000 = 120000 ms. A date is measured from the
        // second argument, so 30 s past the epoch minus 0 gives 30000.
        assertEquals(Long.valueOf(120_000L), QoeUploader.Companion.parseRetryAfter$DCSDK_release("120", 0L));
        assertTrue(QoeUploader.Companion.parseRetryAfter$DCSDK_release("Thu, 01 Jan 1970 00:00:30 GMT", 0L) == 30_000L);
    }
}
