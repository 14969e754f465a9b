/*
 * Checks how the upload classifier maps HTTP statuses and errors, and how LogUploader retries and
 * reports against a fake host. FakeHost runs every posted or delayed block at once and records the
 * delays, so applyConfig returns only after the whole retry sequence has run. FailingClient stands
 * in for the network: it fails every file upload with 503, accepts every report and counts both.
 * The recorded states map shows how each request id finished.
 */
package app.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.stream.CachedAsset;
import app.stream.ClosableResource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import okhttp3.HttpUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Log upload rules: how an answer is classed, and how a failing upload is retried and reported. */
@RunWith(RobolectricTestRunner.class)
public class LogUploaderTest {
    @Test
    public void answersAreClassedByStatusAndError() {
        Uploader.Classifier classifier = Uploader.Classifier.instance;
        // A 2xx status counts as success; 410, 413 and 403 each map to their own result.
        assertEquals(UploadResult.SUCCESS, classifier.classifyResult(204, null, false));
        assertEquals(UploadResult.EXPIRED, classifier.classifyResult(410, null, false));
        assertEquals(UploadResult.TOO_LARGE, classifier.classifyResult(413, null, false));
        // 429 and 503 are transient, as is a plain IOException with status 0.
        assertEquals(UploadResult.TRANSIENT, classifier.classifyResult(429, null, false));
        assertEquals(UploadResult.REJECTED, classifier.classifyResult(403, null, false));
        assertEquals(UploadResult.TRANSIENT, classifier.classifyResult(503, null, false));
        assertEquals(UploadResult.TRANSIENT, classifier.classifyResult(0, new IOException("reset"), false));
        // An SSLHandshakeException as the cause makes the error a TLS failure.
        assertEquals(UploadResult.TLS_FAILED, classifier.classifyResult(0, new IOException(new SSLHandshakeException("pin")), false));
        // The third argument set to true gives TLS_FAILED even for a plain IOException.
        assertEquals(UploadResult.TLS_FAILED, classifier.classifyResult(0, new IOException("reset"), true));
    }

    @Test
    public void aFailingUploadIsRetriedThreeTimesThenReported() throws Exception {
        FakeHost host = new FakeHost(RuntimeEnvironment.getApplication().getCacheDir());
        LogUploader uploader = new LogUploader(host);
        Map<String, Object> config = new HashMap<>();
        // The request id keys the recorded finish state.
        config.put("log_upload_request", "req-retry");
        config.put("log_upload_endpoint", "https://logs.example.test/upload");
        config.put("log_upload_report", "https://logs.example.test/report");
        // Because FakeHost runs everything synchronously, the whole upload and its retries run
        // inside this call.
        uploader.applyConfig(config);

        // Four uploads are made: the first try and three retries, each answered 503.
        assertEquals(4, host.client.files);
        // The waits before the retries double from 30 s: 30, 60, then 120 s.
        assertEquals(Arrays.asList(30_000L, 60_000L, 120_000L), host.delays);
        String report = host.client.reports.get(0);
        // The report names the failure reason and all four attempts.
        assertTrue(report, report.contains("\"reason\":\"upload_failed\"") && report.contains("\"attempts\":4"));
        // Giving up after transient errors is recorded against the request id.
        assertEquals(FinishReason.GAVE_UP_TRANSIENT, host.states.get("req-retry"));
    }

    @Test
    public void aTaskWhoseUploadClientCannotBeMadeGivesUpAndFreesTheNextTask() throws Exception {
        FakeHost host = new FakeHost(RuntimeEnvironment.getApplication().getCacheDir());
        // newUploadClient now throws, so the task can never start uploading.
        host.clientFails = true;
        LogUploader uploader = new LogUploader(host);
        Map<String, Object> config = new HashMap<>();
        config.put("log_upload_request", "req-noclient");
        config.put("log_upload_endpoint", "https://logs.example.test/upload");
        uploader.applyConfig(config);

        assertEquals(FinishReason.GAVE_UP_TRANSIENT, host.states.get("req-noclient"));
        // No task is left current, which lets the next request start.
        assertNull(uploader.getCurrentTaskId());
        host.clientFails = false;
        config.put("log_upload_request", "req-next");
        uploader.applyConfig(config);
        // The next request uses the client and runs all four attempts; the failed task made none.
        assertEquals(4, host.client.files);
        assertEquals(FinishReason.GAVE_UP_TRANSIENT, host.states.get("req-next"));
    }

    /** Answers every file upload with 503 and every report with 200. */
    static final class FailingClient implements Uploader {
        int files;
        final List<String> reports = new ArrayList<>();

        @Override
        public void uploadFile(File file, HttpUrl url, String contentType, Function2<Integer, Throwable, Unit> callback) {
            files++;
            // 503 is classed as transient, so every file upload leads to another attempt until the
            // attempts run out.
            callback.invoke(503, null);
        }

        @Override
        public void uploadBytes(byte[] bytes, HttpUrl url, String contentType, Function2<Integer, Throwable, Unit> callback) {
            reports.add(new String(bytes, StandardCharsets.UTF_8));
            // Reports are kept as UTF-8 text so the assertions can search them.
            callback.invoke(200, null);
        }

        @Override
        public void cancel() {
        }

        @Override
        public String getEndpoint() {
            return null;
        }

        @Override
        public boolean isCancelable() {
            return false;
        }
    }

    /** Runs posted blocks at once and records the delays asked for. */
    static final class FakeHost implements LogUploader.Host {
        final File root;
        final File log;
        final File work;
        final ProcessFileLock lock;
        final FailingClient client = new FailingClient();
        final List<Long> delays = new ArrayList<>();
        final Map<String, FinishReason> states = new HashMap<>();
        boolean clientFails;

        FakeHost(File cache) throws IOException {
            root = new File(cache, "dc/logs");
            // One small log file under proc/main gives the upload something to send.
            log = new File(root, "proc/main/main-20240101-000000-000-0.log");
            log.getParentFile().mkdirs();
            Files.write(log.toPath(), "a log line\n".getBytes(StandardCharsets.UTF_8));
            work = new File(cache, "dc/diag");
            lock = new ProcessFileLock(new File(cache, "diag-state"));
        }

        @Override public SessionReport getUploadConfig() { return new SessionReport(work); }
        @Override public ClosableResource getSnapshot() {
            // The snapshot lists only that file, and its close actions do nothing.
            return new ClosableResource(new CachedAsset("proc", new File(root, "proc"), Collections.singletonList(log), Collections.emptyMap(), () -> Unit.INSTANCE), () -> Unit.INSTANCE);
        }
        @Override public String getLogDir() { return "proc"; }
        @Override public File getZipFile() { return root; }
        @Override public Long getDeadline() { return null; }
        /**
         * The clock is fixed at 0, with a 5000 window.
         */
        @Override public TimeSource getClock() { return new WindowRateLimiter(() -> 0L, 5_000L); }
        @Override public String getDeviceId() { return "2.2.1"; }
        @Override public double getSpeedLimit() { return System.currentTimeMillis() / 1000.0; }
        @Override public Map<String, Object> getFields() { return Collections.emptyMap(); }
        @Override public Map<String, Object> getExtras() { return Collections.emptyMap(); }
        @Override public Map<String, Object> getHeaders() { return Collections.emptyMap(); }
        @Override public String getProxyAddress() { return null; }
        @Override public ProcessedIdStore getTaskStore() { return new ProcessedIdStore(lock.getDirectory(), lock); }
        @Override public ProcessFileLock getSessionLock() { return lock; }
        @Override public void post(Function0<Unit> block) { block.invoke(); }
        /**
         * Records the delay asked for and runs the block at once, so retries take no real time.
         */
        @Override public void postDelayed(long delayMs, Function0<Unit> block) { delays.add(delayMs); block.invoke(); }
        @Override public Uploader newUploadClient(List<String> certSha256s) {
            // A test sets clientFails to make client creation fail.
            if (clientFails) throw new IllegalStateException("no client");
            return client;
        }
        @Override public void setFlags(List<String> keys) { }
        @Override public void recordState(String requestId, FinishReason reason) { states.put(requestId, reason); }
        @Override public void logLine(String line) { }
    }
}
