package app.qoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.privatechat.InitializableSingleton;
import app.privatechat.SellyBootstrap;
import app.video.VideoViewManager;

import controlplane.ControlPlaneServer;

import host.Host;
import host.HostExample;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** QoE from a live play of the host example: the session's records go through the outbox to the stand-in's ingest. */
@RunWith(RobolectricTestRunner.class)
public class LiveQoeTest {
    private static final String CONFIG = "{\"updatedAt\":\"qoe-live\",\"runtime\":{},"
        + "\"qoeSample\":{\"qoe_collection_rate_bps\":10000,\"qoe_sample_interval_ms\":1000,\"qoe_upload_interval_ms\":1000,\"qualityPolicy\":{\"version\":\"p-1\",\"thresholds\":{}}}}";

    private ControlPlaneServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        // The SDK's set-up, QoE and the plug-in's singletons are process-wide; this test starts them on its own server.
        QoeManager.INSTANCE.stop();
        SellyBootstrap.configured = false;
        InitializableSingleton.instances.clear();
        VideoViewManager.sInstance = null;
        server = new ControlPlaneServer(0, CONFIG);
    }

    @After
    public void tearDown() {
        if (host != null) host.detach();
        QoeManager.INSTANCE.stop();
        server.stop();
    }

    @Test
    public void aLivePlayOpensASessionWhoseRecordsReachTheIngest() throws Exception {
        playAndEnd();

        assertTrue(server.qoe.countOf("SESSION_START") > 0);
        assertEquals(server.qoe.countOf("SESSION_START"), server.qoe.countOf("SESSION_END"));
        assertTrue(server.qoe.countOf("FIRST_VIDEO_FRAME") > 0);
        assertTrue(server.qoe.countOf("PERIOD_REPORT") > 0);
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("dc_qoe_outbox.db").exists());
    }

    @Test
    public void theLiteProfileSendsOnlyMilestoneEvents() throws Exception {
        server.setConfig(CONFIG.replace("\"qoeSample\":{", "\"qoeSample\":{\"qoe_report_profile\":\"lite\","));
        playAndEnd();

        assertTrue(server.qoe.countOf("PLAY_START") > 0);
        assertEquals(0, server.qoe.countOf("FIRST_VIDEO_FRAME"));
    }

    /** Plays, switches and stops a live stream, then waits until every session opened has ended at the ingest. */
    private void playAndEnd() throws Exception {
        host = HostExample.run(Arrays.asList(
            "call flutter_player_kit_v2 initialize {\"appId\": \"app-id\", \"params\": {\"sellyProxyAddress\": \"" + server.getUrl() + "\"}}",
            "idle 1000",
            // The first play starts QoE, which resolves the node in the background; the switched stream opens a
            // session (the first play too, when the node comes quickly enough).
            "view selly_live_player_view 2 {\"url\": \"rtmp://127.0.0.1/live/1001\", \"playWhenReady\": true}",
            "idle 1000",
            "call flutter_player_kit_v2/selly_live_2 switchStream {\"url\": \"rtmp://127.0.0.1/live/1002\"}",
            // Stats are polled every second of real time; each idle line lasts up to half a second.
            "idle 1000", "idle 1000", "idle 1000", "idle 1000", "idle 1000", "idle 1000", "idle 1000", "idle 1000",
            "call flutter_player_kit_v2/selly_live_2 stop",
            "dispose 2",
            "idle 3000"), System.out);
        for (int i = 0; i < 100 && (server.qoe.countOf("SESSION_END") == 0
            || server.qoe.countOf("SESSION_END") < server.qoe.countOf("SESSION_START")); i++) host.idle(100);
    }
}
