/*
 * Checks that the shared audio session switches the route on a Robolectric AudioManager whose
 * output list the test sets by hand. A true request turns the speakerphone on and a false one
 * turns it off. A Bluetooth SCO output, when present at call time, takes a true request instead of
 * the speaker.
 */
package com.dc.dcsdk.audio;

import static android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
import static android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
import static android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioSessionTest {
    /** The builder leaves the id at 0 and the role unset; a routable output has both. */
    private static AudioDeviceInfo output(int id, int type) {
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        // The id and the role are private fields of the device's port and of the port's handle, so
        // they are set by reflection. The field names must match the framework classes Robolectric
        // loads, or getField fails at run time.
        Object port = ReflectionHelpers.getField(device, "mPort");
        ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", id);
        ReflectionHelpers.setField(port, "mRole", 2);
        return device;
    }

    @Test
    public void setAudioRouteSwitchesSpeakerEarpieceAndBluetooth() {
        Application app = RuntimeEnvironment.getApplication();
        AudioManager audioManager = app.getSystemService(AudioManager.class);
        shadowOf(audioManager).setOutputDevices(Arrays.asList(
                output(1, TYPE_BUILTIN_EARPIECE), output(2, TYPE_BUILTIN_SPEAKER)));
        // The session comes from the companion as one shared instance, so the state one call
        // leaves behind is what the next call starts from.
        AudioSession session = AudioSession.Companion.getInstance();

        // Each setAudioRoute is asserted to return true, so a failed switch stops the test before
        // the AudioManager state is read.
        assertTrue(session.setAudioRoute(app, true));
        assertTrue(audioManager.isSpeakerphoneOn());
        assertTrue(session.setAudioRoute(app, false));
        assertFalse(audioManager.isSpeakerphoneOn());

        // A Bluetooth SCO headset takes the audio over the speaker, and gives it back once it is gone.
        shadowOf(audioManager).setOutputDevices(Arrays.asList(
                output(1, TYPE_BUILTIN_EARPIECE), output(2, TYPE_BUILTIN_SPEAKER), output(3, TYPE_BLUETOOTH_SCO)));
        assertTrue(session.setAudioRoute(app, true));
        assertTrue(audioManager.isBluetoothScoOn());
        assertFalse(audioManager.isSpeakerphoneOn());
        // With the SCO output removed and the same true request repeated, the route goes back to
        // the speaker. This shows the choice follows the output list current at each call.
        shadowOf(audioManager).setOutputDevices(Arrays.asList(output(1, TYPE_BUILTIN_EARPIECE), output(2, TYPE_BUILTIN_SPEAKER)));
        assertTrue(session.setAudioRoute(app, true));
        assertFalse(audioManager.isBluetoothScoOn());
        assertTrue(audioManager.isSpeakerphoneOn());
    }
}
