/*
 * Checks how LayoutInterceptor allows or refuses layout calls from windows kept in
 * TimingController: a PK layout is refused shortly after a SINGLE confirm, and a full-screen
 * layout shortly after a PK request. Both are singletons shared across tests, so clearWindows
 * resets the timing state after each one. A window is ended by moving its recorded timestamp back
 * past its length, not by waiting.
 */
package app.privatechat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutInterceptorTest {

    @After
    public void clearWindows() {
        // Without this reset, a window recorded by one test could refuse calls in the next.
        TimingController.getInstance().clearCooldownProtection("test");
    }

    /**
     * Builds an argument map from alternating keys and values; an odd count would throw on the
     * missing value.
     */
    private static Map<String, Object> args(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    @Test
    public void pkLayoutIsRefusedInsideTheSingleCooldownUnlessForced() {
        TimingController.getInstance().recordSingleConfirmTime();
        LayoutInterceptor interceptor = LayoutInterceptor.getInstance();

        // The refusal carries a non-empty reason string.
        LayoutInterceptor.InterceptResult pk = interceptor.intercept("updateVideoLayout", args("usePKLayout", true));
        assertFalse(pk.isAllowed());
        assertTrue(pk.reason != null && !pk.reason.isEmpty());
        // The lower-case pk_dual target also counts as a PK layout and is refused.
        assertFalse(interceptor.intercept("switchLayoutMode", args("targetMode", "pk_dual")).isAllowed());
        // forceUpdate true gets a PK layout past the cooldown, and a non-PK layout is not blocked
        // by it at all.
        assertTrue(interceptor.intercept("updateVideoLayout", args("usePKLayout", true, "forceUpdate", true)).isAllowed());
        assertTrue(interceptor.intercept("updateVideoLayout", args("usePKLayout", false)).isAllowed());

        // The cooldown lasts 200 ms from the SINGLE confirm.
        TimingController.getInstance().singleConfirmTime = System.currentTimeMillis() - 250;
        assertTrue(interceptor.intercept("updateVideoLayout", args("usePKLayout", true)).isAllowed());
    }

    @Test
    public void fullScreenLayoutIsRefusedInsideThePkProtectionWindow() {
        TimingController.getInstance().recordPkRequestTime();
        LayoutInterceptor interceptor = LayoutInterceptor.getInstance();

        // While the PK request is fresh, a non-PK layout and a switch to SINGLE are refused, but a
        // switch to PK_DUAL is allowed.
        assertFalse(interceptor.intercept("updateVideoLayout", args("usePKLayout", false)).isAllowed());
        assertFalse(interceptor.intercept("switchLayoutMode", args("targetMode", "SINGLE")).isAllowed());
        assertTrue(interceptor.intercept("switchLayoutMode", args("targetMode", "PK_DUAL")).isAllowed());

        // The window lasts 500 ms from the PK request.
        TimingController.getInstance().pkRequestTime = System.currentTimeMillis() - 600;
        assertTrue(interceptor.intercept("updateVideoLayout", args("usePKLayout", false)).isAllowed());
    }
}
