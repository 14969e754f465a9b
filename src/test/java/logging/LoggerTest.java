/*
 * Runs under Robolectric so ShadowLog captures what Logger writes to android.util.Log, and checks
 * URL and string masking and that logging can be switched off; the @After hook turns it back on so
 * a disabled state cannot leak into other tests.
 */
package logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @After
    public void enableAgain() {
        Logger.setEnabled(true);
    }

    @Test
    public void maskUrlHidesOnlySecretParameterValues() {
        // Only the token and txSecret values become ***, while expire and the #f fragment stay as
        // they were.
        assertEquals("rtmp://live.example.com/live/room42?token=***&expire=1700000000&txSecret=***#f",
                Logger.maskUrl("rtmp://live.example.com/live/room42?token=abc123&expire=1700000000&txSecret=ff00#f"));
        assertEquals("rtmp://live.example.com/live/room42", Logger.maskUrl("rtmp://live.example.com/live/room42"));
        // A null URL gives the text "null" instead of throwing.
        assertEquals("null", Logger.maskUrl(null));
    }

    @Test
    public void maskKeepsOnlyBothEnds() {
        // The 30-character input keeps its first four and last four characters, but the
        // 8-character "secret12" is hidden whole as ***.
        assertEquals("rtmp***ab12", Logger.mask("rtmp://host/live/stream?k=ab12"));
        assertEquals("***", Logger.mask("secret12"));
    }

    @Test
    public void nothingIsWrittenWhileDisabled() {
        Logger.setEnabled(false);
        Logger.info("PKV2-I: hidden");
        Logger.error("PKV2-VideoViewSlot", "hidden", new IllegalStateException());
        Logger.force("PKV2-VideoViewSlot", "hidden");
        PKDebugLog.warn("hidden");
        assertTrue(ShadowLog.getLogsForTag("PKV2").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("PKV2-VideoViewSlot").isEmpty());

        Logger.setEnabled(true);
        Logger.warn("PKV2-VideoViewSlot", "shown");
        // Turning logging on again works at once: the first entry under the tag is the warning
        // just written.
        assertEquals("shown", ShadowLog.getLogsForTag("PKV2-VideoViewSlot").get(0).msg);
    }
}
