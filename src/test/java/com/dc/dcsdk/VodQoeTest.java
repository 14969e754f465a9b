package com.dc.dcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.qoe.QoeManager;
import app.stream.DCManager;
import app.stream.DCPlaybackConfig;
import app.stream.SdkManager;

import controlplane.ControlPlaneServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** QoE from a VOD play: the SDK's proxy gives the node, the session's records go through the outbox to /v2/qoe/batch. */
@RunWith(RobolectricTestRunner.class)
public class VodQoeTest {
    private ControlPlaneServer server;

    @Before
    public void setUp() throws Exception {
        // QoE is process-wide: a runtime that an earlier test started keeps that test's outbox.
        QoeManager.INSTANCE.stop();
        server = new ControlPlaneServer(0, "{\"updatedAt\":\"qoe-1\",\"runtime\":{},"
            + "\"qoeSample\":{\"qoe_collection_rate_bps\":10000,\"qoe_sample_interval_ms\":1000,\"qoe_upload_interval_ms\":1000,\"qualityPolicy\":{\"version\":\"p-1\",\"thresholds\":{},\"reporting\":{\"vodCheckpointMs\":60000}}}}");
    }

    @After
    public void tearDown() {
        QoeManager.INSTANCE.stop();
        server.stop();
    }

    @Test
    public void aVodPlayIsUploadedAsASessionA500IsRetriedAndA401SuspendsUploads() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DCManager.initialize(app);
        DCManager.setProxy(server.getUrl());
        await("config applied", () -> "qoe-1".equals(SdkManager.INSTANCE.getSettings().getUpdatedAt()));
        server.qoe.failuresLeft = 1;
        // The first play starts QoE, which resolves the signaling node from the proxy address; when that is
        // quick enough, this play opens a session too, which its stop ends.
        VodPlayer first = VodPlayer.Companion.create(app, "http://127.0.0.1:1/first.mp4", new DCPlaybackConfig());
        first.prepare();
        first.stop();
        await("qoe node resolved", QoeManager.INSTANCE::isUploading);

        VodPlayer player = VodPlayer.Companion.create(app, "http://127.0.0.1:1/vod.mp4", new DCPlaybackConfig());
        player.prepare();
        player.play();
        // Stats are polled every second of real time; a window is reported once it spans the 60 s checkpoint.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            Thread.sleep(250);
        }
        player.stop();
        await("session uploaded", () -> server.qoe.countOf("PERIOD_REPORT") > 0
            && server.qoe.countOf("SESSION_END") == server.qoe.countOf("SESSION_START"));

        assertEquals(Integer.valueOf(500), server.qoe.answers.get(0));
        assertEquals(Integer.valueOf(200), server.qoe.answers.get(server.qoe.answers.size() - 1));
        assertTrue(app.getDatabasePath("dc_qoe_outbox.db").exists());

        // A rejected key suspends uploads: the batch stays in the outbox and nothing more is sent.
        server.qoe.ingestKey = "another-key";
        VodPlayer next = VodPlayer.Companion.create(app, "http://127.0.0.1:1/next.mp4", new DCPlaybackConfig());
        next.prepare();
        next.stop();
        await("upload rejected", () -> server.qoe.answers.contains(401));
        int answers = server.qoe.answers.size();
        Thread.sleep(2_500L);
        assertEquals(answers, server.qoe.answers.size());
        assertEquals(1, new app.qoe.OutboxDatabase(app).getAuthState().getFailureCount());
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }
}
