/*
 * Drives ToastPlugin through Host's channel calls and checks the outcome with Robolectric's toast
 * shadows: showToast returns true and shows a long toast, cancel returns true and cancels that
 * same toast, and an unknown method comes back as notImplemented.
 */
package toast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Toast;

import host.Host;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToastPluginTest {
    private static final String CHANNEL = "SampleAuthor/fluttertoast";

    @Test
    public void showToastShowsTheTextAndCancelCancelsIt() {
        Host host = new Host(System.out).attach(new ToastPlugin());
        Map<String, Object> args = new HashMap<>();
        args.put("msg", "Hello");
        args.put("length", "long");
        // The background colour goes in as an int, and 0xFF000000 is opaque black.
        args.put("bgcolor", 0xFF000000);

        assertEquals(true, host.call(CHANNEL, "showToast", args).value);
        assertTrue(ShadowToast.showedToast("Hello"));
        // Keeps the shown Toast so that the later cancel can be checked on that same instance.
        Toast shown = ShadowToast.getLatestToast();
        assertEquals(Toast.LENGTH_LONG, shown.getDuration());
        assertFalse(shadowOf(shown).isCancelled());

        assertEquals(true, host.call(CHANNEL, "cancel", null).value);
        assertTrue(shadowOf(shown).isCancelled());
        assertEquals("notImplemented", host.call(CHANNEL, "other", null).kind);
    }
}
