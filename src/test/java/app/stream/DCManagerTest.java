/*
 * Exercises DCManager's static entry points in a Robolectric application against a local
 * ControlPlaneServer that each test starts on a free port with an empty config. Tests set the
 * server's config, call initialize, and point the SDK at the server with setProxy. They observe
 * background work through await, which polls a condition while idling the main looper. Cases cover
 * config fetch, install id checks, log export, a config-requested log upload, and a crash file
 * from a recorded earlier exit. SdkManager, LocalLogManager and CrashReporter are reached through
 * static INSTANCE fields, so their state can carry from one test to the next within a JVM.
 */
package app.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.os.Looper;

import app.diagnostics.CrashReporter;

import controlplane.ControlPlaneServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.io.ByteArrayInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;

/** The SDK core's jobs, through DCManager's own entry points and the stand-in control plane. */
@RunWith(RobolectricTestRunner.class)
public class DCManagerTest {
    /**
     * JSON fields placed inside the runtime object to turn on persisted logs at debug level, which
     * the log-file checks need.
     */
    private static final String LOGS_ON = "\"log_persist\":true,\"log_persist_level\":\"debug\"";

    private Application app;
    private ControlPlaneServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new ControlPlaneServer(0, "{}");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void initializeFetchesTheConfigFromTheProxyAndWritesLocalLogFiles() throws Exception {
        server.setConfig("{\"updatedAt\":\"init-1\",\"runtime\":{" + LOGS_ON + "},\"qoeSample\":{}}");
        DCManager.initialize(app);
        // setProxy returns null when it accepts the address, here with a trailing slash.
        assertNull(DCManager.setProxy(server.getUrl() + "/"));

        // The config is fetched in the background, so the test polls until its updatedAt is
        // applied.
        await("config applied", () -> "init-1".equals(SdkManager.INSTANCE.getSettings().getUpdatedAt()));
        // The first query the server recorded must carry the install id, the platform and the SDK
        // version.
        String query = server.configQueries.get(0);
        assertTrue(query, query.contains("install_id=") && query.contains("sdk_type=android") && query.contains("sdk_version=2.2.1"));
        Logger.info("DCManagerTest", "a line for the local log");
        // Logging is asynchronous; the wait lasts until a non-empty .log file exists under the
        // main category.
        await("a main log file", () -> logFiles("main").size() > 0);
        assertTrue(LocalLogManager.INSTANCE.getLogDir().getPath().contains("/dc/logs/"));
        assertTrue(DCManager.isEnabled());
    }

    @Test
    public void installIdIsStoredAndTheVersionAnswered() {
        DCManager.initialize(app);
        // Surrounding spaces are trimmed before the id is stored. An id with inner spaces is
        // refused, and error code 1002 is returned instead of null.
        assertNull(DCManager.setInstallId("  device-42 "));
        assertEquals("device-42", DCManager.getInstallId());
        assertEquals(1002, DCManager.setInstallId("no spaces allowed").getCode());
        assertEquals("2.2.1", DCManager.getVersion());
    }

    @Test
    public void exportGivesAZipOfTheLogFiles() throws Exception {
        DCManager.initialize(app);
        DCManager.setDebug(true);
        Logger.warn("DCManagerTest", "a line for the export");
        AtomicReference<String> path = new AtomicReference<>();
        AtomicReference<DCPlayerError> error = new AtomicReference<>();
        AtomicBoolean done = new AtomicBoolean();
        // The listener gets either an export file path or an error, and the test waits for that
        // single result.
        DCManager.setListener((filePath, e) -> {
            path.set(filePath);
            error.set(e);
            done.set(true);
        });
        await("export result", done::get);

        assertNull(String.valueOf(error.get()), error.get());
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(path.get())) {
            Collections.list(zip.entries()).forEach(entry -> names.add(entry.getName()));
        }
        // Export entries are grouped by process name and then category, so main logs sit under
        // processName/main/.
        String prefix = LocalLogManager.INSTANCE.getProcessName() + "/main/";
        assertTrue(names.toString(), names.stream().anyMatch(name -> name.startsWith(prefix) && name.endsWith(".log")));
    }

    @Test
    public void aConfigAskingForTheLogsUploadsTheZipToTheStandIn() throws Exception {
        String url = server.getUrl();
        // The upload endpoint and report URL point back at the same server, so the test can
        // inspect what arrives.
        server.setConfig("{\"updatedAt\":\"upload-1\",\"runtime\":{" + LOGS_ON + ",\"log_upload_request\":\"req-upload-1\","
                + "\"log_upload_endpoint\":\"" + url + "/logs/upload\",\"log_upload_report\":\"" + url + "/logs/report\"},\"qoeSample\":{}}");
        DCManager.initialize(app);
        DCManager.setDebug(true);
        Logger.warn("DCManagerTest", "a line for the upload");
        // The proxy is set last, so the warning is logged before the config asking for the upload
        // can be fetched.
        DCManager.setProxy(url);

        await("upload received", () -> !server.uploads.isEmpty());
        ControlPlaneServer.Received upload = server.uploads.get(0);
        assertEquals("application/zip", upload.contentType);
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(upload.body))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) names.add(entry.getName());
        }
        // The zip must contain a manifest.json next to at least one log file.
        assertTrue(names.toString(), names.contains("manifest.json"));
        assertTrue(names.toString(), names.stream().anyMatch(name -> name.endsWith(".log")));
        // After this upload nothing is expected at the report URL.
        assertTrue(server.reports.isEmpty());
    }

    @Test
    public void aCrashOfThePreviousProcessLeavesACrashFileOnTheNextInitialize() throws Exception {
        ActivityManager activityManager = app.getSystemService(ActivityManager.class);
        String process = Application.getProcessName();
        // Builds an exit record for this process from a minute ago, with crash as the reason. The
        // package name is used when the process name is null or empty.
        ApplicationExitInfo exit = ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(process == null || process.isEmpty() ? app.getPackageName() : process)
                .setReason(ApplicationExitInfo.REASON_CRASH)
                .setTimestamp(System.currentTimeMillis() - 60_000L)
                .setDescription("java.lang.IllegalStateException: boom")
                .build();
        // Adding the record to the shadow makes it visible to the SDK's lookup of earlier process
        // exits on the next initialize.
        shadowOf(activityManager).addApplicationExitInfo(exit);
        // CrashReporter checks once per process; an earlier test in this JVM may have started it.
        Field initialized = CrashReporter.class.getDeclaredField("initialized");
        // Reflection clears a private static flag so the reporter checks for crashes again in this
        // process.
        initialized.setAccessible(true);
        ((AtomicBoolean) initialized.get(null)).set(false);

        DCManager.initialize(app);

        await("crash file", () -> logFiles("crash").size() > 0);
        File crash = logFiles("crash").get(0);
        assertTrue(crash.getName().startsWith("crash-"));
        // The incident is stored just after the file is written, on the reporter's thread.
        await("crash incident", () -> CrashReporter.INSTANCE.getIncidentSummary() != null);
    }

    /**
     * Lists non-empty .log files in the category's subfolder of the log directory. listFiles
     * returns null for a missing folder, and that case gives an empty list.
     */
    private static List<File> logFiles(String category) {
        File[] files = new File(LocalLogManager.INSTANCE.getLogDir(), category).listFiles(f -> f.getName().endsWith(".log") && f.length() > 0);
        List<File> list = new ArrayList<>();
        if (files != null) Collections.addAll(list, files);
        return list;
    }

    /**
     * Polls for up to 15 s, idling the main looper each round so tasks posted there run, with a 20
     * ms sleep between rounds. On timeout it fails with the name of the awaited condition.
     */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
