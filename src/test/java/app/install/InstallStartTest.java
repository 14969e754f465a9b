/*
 * Runs InstallPlusSdk.start and the legacy AppInstallBridge against a local address and checks
 * where each one stops: configuration validation first, then storage. The start helper blocks
 * through waitFor, which keeps the main looper running until the callback delivers an error.
 */
package app.install;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.installplus.sdk.android.InstallPlusSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Security;
import java.util.concurrent.atomic.AtomicReference;

import app.install.compat.AppInstallBridge;
import keystore.AndroidKeyStoreProvider;
import tasks.CancelHandle;

import static app.install.example.InstallExample.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The start job, direct and through the legacy bridge: both run until storage stops them. */
@RunWith(RobolectricTestRunner.class)
public class InstallStartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void keystore() {
        // Security.addProvider does nothing if a provider of that name is already installed, so it
        // is removed first to make sure the test's own provider is the one registered.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    private InstallPlusSdk.Error start(String appKey) {
        // Only an error is recorded. A successful start would leave the reference null, waitFor
        // would give up after 20 s, and getError would then throw.
        AtomicReference<InstallPlusSdk.InitializationException> failure = new AtomicReference<>();
        InstallPlusSdk.start(app, new InstallPlusSdk.Configuration(appKey, "http://127.0.0.1:9", InstallPlusSdk.ClipboardPolicy.Disabled.INSTANCE,
                new InstallPlusSdk.Timeouts(5_000L, 5_000L, 5_000L), false), (sdk, error) -> failure.set(error));
        waitFor(() -> failure.get() != null);
        return failure.get().getError();
    }

    @Test
    public void startValidatesThenStopsAtStorage() {
        // This app key fails validation with a CONFIGURATION error, before any storage step.
        assertEquals(InstallPlusSdk.Error.Category.CONFIGURATION, start("9-not-a-scheme").getCategory());
        // A valid configuration gets as far as the sdk_identity read, whose where-clause is blank.
        InstallPlusSdk.Error storage = start("exampleapp");
        assertEquals(InstallPlusSdk.Error.Category.STORAGE, storage.getCategory());
        assertEquals("SDK storage initialization failed", storage.getMessage());
    }

    @Test
    public void compatBridgeTurnsTheFailureIntoLegacyErrors() {
        AppInstallBridge bridge = AppInstallBridge.INSTANCE;
        bridge.setServerDomain("127.0.0.1:9");
        bridge.getAppKey().set("exampleapp");
        bridge.getClipboardEnabled().set(false);
        AppInstallBridge.init(app);
        // Waits until init has settled into the KeyHolder state before asking for install data.
        waitFor(() -> bridge.getInitState().getState() instanceof KeyHolder);
        AtomicReference<CancelHandle> error = new AtomicReference<>();
        bridge.getInstall((data, e) -> {
            assertNull(data);
            error.set(e);
        }, 3);
        waitFor(() -> error.get() != null);
        // The storage failure reaches legacy callers as code -12 with null data.
        assertEquals(-12, error.get().code);
        // Only a VIEW intent with a host is a scheme wake-up.
        bridge.handleSchemeWakeUp(new Intent(Intent.ACTION_SEND, Uri.parse("exampleapp://open/c/e30")), (data, e) -> error.set(e));
        // A SEND intent is refused with code -7, delivered through the same reference.
        assertEquals(-7, error.get().code);
    }
}
