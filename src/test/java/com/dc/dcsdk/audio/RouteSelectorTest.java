/*
 * Exercises the route selector's decision logic with plain (id, type) device entries and no
 * Android audio service. It covers the order of the automatic choice, the rejection of unusable or
 * missing devices, and the check for whether automatic routing applies. A decision is either a
 * Route, holding a device selector plus SCO and speakerphone flags, or a Reject holding a failure
 * reason. Both are compared by value with assertEquals, so every field of the expected decision
 * must match.
 */
package com.dc.dcsdk.audio;

import static android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
import static android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
import static android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
import static android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET;
import static org.junit.Assert.assertEquals;

import app.core.AudioDeviceEntry;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import stream.AudioRoute;
import stream.RouteFailure;

public class RouteSelectorTest {
    /**
     * The ids 1 to 4 are distinct and non-zero, so none of these entries falls to the zero filter
     * tested below.
     */
    private static final AudioDeviceEntry SPEAKER = new AudioDeviceEntry(1, TYPE_BUILTIN_SPEAKER);
    private static final AudioDeviceEntry EARPIECE = new AudioDeviceEntry(2, TYPE_BUILTIN_EARPIECE);
    private static final AudioDeviceEntry WIRED = new AudioDeviceEntry(3, TYPE_WIRED_HEADSET);
    private static final AudioDeviceEntry SCO = new AudioDeviceEntry(4, TYPE_BLUETOOTH_SCO);

    /**
     * The helper fixes the route to AudioRoute.AUTO and passes false as the fourth argument. Only
     * the default-speaker flag, the proxy capability and the device list vary between cases.
     */
    private static RouteSelector.RouteDecision auto(boolean defaultSpeaker, boolean proxyCapable, AudioDeviceEntry... devices) {
        return RouteSelector.INSTANCE.selectRoute(AudioRoute.AUTO, defaultSpeaker, Arrays.asList(devices), false, proxyCapable);
    }

    /**
     * Builds the expected Route for one exact built-in device, always with SCO off and with the
     * given speakerphone flag.
     */
    private static RouteSelector.RouteDecision.Route exact(AudioDeviceEntry device, boolean speakerphone) {
        return new RouteSelector.RouteDecision.Route(new DeviceSelector.Exact(device), false, speakerphone);
    }

    @Test
    public void autoPrefersScoThenWiredThenTheChosenBuiltIn() {
        // SCO needs a machine that can proxy; then the route asks for SCO with the speaker off.
        assertEquals(new RouteSelector.RouteDecision.Route(new DeviceSelector.AnyOf(Set.of(TYPE_BLUETOOTH_SCO)), true, false),
                auto(true, true, SPEAKER, EARPIECE, SCO));
        // Without it, a wired headset wins over the built-ins and needs no SCO.
        RouteSelector.RouteDecision wired = auto(true, false, SPEAKER, EARPIECE, WIRED, SCO);
        // The list also holds SCO, but proxyCapable is false, so the wired headset is chosen. Only
        // the two flags are checked here, not the selector.
        assertEquals(false, ((RouteSelector.RouteDecision.Route) wired).getSco());
        assertEquals(false, ((RouteSelector.RouteDecision.Route) wired).getSpeakerphone());
        // With only built-ins, defaultSpeaker true picks the speaker with speakerphone on, and
        // false picks the earpiece with speakerphone off.
        assertEquals(exact(SPEAKER, true), auto(true, false, SPEAKER, EARPIECE));
        assertEquals(exact(EARPIECE, false), auto(false, false, SPEAKER, EARPIECE));
        // A missing preferred built-in falls back to the other one.
        assertEquals(exact(SPEAKER, true), auto(false, false, SPEAKER));
    }

    @Test
    public void unusableEntriesAndMissingDevicesAreRejected() {
        // Zero ids or types are dropped before any choice, so nothing is left to route to.
        assertEquals(new RouteSelector.RouteDecision.Reject(RouteFailure.DEVICE_UNAVAILABLE),
                auto(true, true, new AudioDeviceEntry(0, TYPE_BUILTIN_SPEAKER), new AudioDeviceEntry(5, 0)));
        // An empty list fails with the same reason for an explicit SPEAKER request, not only for
        // AUTO.
        List<AudioDeviceEntry> none = Collections.emptyList();
        assertEquals(new RouteSelector.RouteDecision.Reject(RouteFailure.DEVICE_UNAVAILABLE),
                RouteSelector.INSTANCE.selectRoute(AudioRoute.SPEAKER, true, none, false, false));
        // The earpiece is refused while a wired output is present.
        assertEquals(new RouteSelector.RouteDecision.Reject(RouteFailure.UNSUPPORTED),
                RouteSelector.INSTANCE.selectRoute(AudioRoute.EARPIECE, false, Arrays.asList(EARPIECE, WIRED), false, false));
    }

    @Test
    public void autoRoutingNeedsAnScoDeviceOrAProxyHeadset() {
        // With proxy capability, AUTO qualifies even when no device is listed at all.
        assertEquals(true, RouteSelector.INSTANCE.canAutoRoute(AudioRoute.AUTO, Collections.emptyList(), true));
        // Without proxy capability and without an SCO entry, AUTO does not qualify, even though a
        // wired headset is present.
        assertEquals(false, RouteSelector.INSTANCE.canAutoRoute(AudioRoute.AUTO, Arrays.asList(SPEAKER, WIRED), false));
        // Without proxy capability, a listed SCO device alone is enough.
        assertEquals(true, RouteSelector.INSTANCE.canAutoRoute(AudioRoute.AUTO, Arrays.asList(SPEAKER, SCO), false));
        // A non-AUTO route never qualifies, even with both an SCO device and proxy capability.
        assertEquals(false, RouteSelector.INSTANCE.canAutoRoute(AudioRoute.SPEAKER, Arrays.asList(SCO), true));
    }
}
