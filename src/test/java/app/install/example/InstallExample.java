/*
 * Exercises the SDK the way an embedding app would and collects one line per call into a list that
 * the test prints. It starts InstallPlusSdk and, only if start yields an instance, calls
 * getInstall, awaitInstall, handleWakeUp, reportActive and reportRegister in turn. It then repeats
 * the flow through AppInstallBridge and gathers the bridge's report output from the AppInstall log
 * tag. Each asynchronous step fills an AtomicReference from its callback, and waitFor pumps the
 * main looper until that happens. describe and causes turn results and exception chains into
 * readable text.
 */
package app.install.example;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.installplus.sdk.android.InstallPlusSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import app.install.KeyHolder;
import app.install.SdkHolder;
import app.install.compat.AppInstallBridge;
import keystore.AndroidKeyStoreProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * The embedding app's part: starts the Install+ SDK, asks for install data, hands it a deep link,
 * reports an active event and a registration, then the same through the legacy AppInstallBridge,
 * and prints what comes back (or where it stops).
 * Run alone: mvn -B -o test -Dtest=InstallExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class InstallExample {
    static final String APP_KEY = "exampleapp";
    /** No job gets as far as the network, so no server listens here. */
    static final String SERVER_URL = "http://127.0.0.1:9";

    @Test
    public void run() throws InterruptedException {
        // The prefix makes the example's lines easy to find among other test output.
        for (String line : runExample()) {
            System.out.println("[install-example] " + line);
        }
    }

    /** The example itself; every line is one job's result. */
    public static List<String> runExample() throws InterruptedException {
        List<String> out = new ArrayList<>();
        // The device's keystore provider.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
        Application app = RuntimeEnvironment.getApplication();
        // One wake intent shared by the new API and the legacy bridge, using the app key as its
        // scheme.
        Intent wake = new Intent(Intent.ACTION_VIEW, Uri.parse(APP_KEY + "://open/c/e30"));

        AtomicReference<Object> started = new AtomicReference<>();
        // The callback gets either an SDK or an error; storing whichever is non-null lets one wait
        // cover both outcomes.
        InstallPlusSdk.start(app, new InstallPlusSdk.Configuration(APP_KEY, SERVER_URL, InstallPlusSdk.ClipboardPolicy.Disabled.INSTANCE,
                new InstallPlusSdk.Timeouts(10_000L, 10_000L, 10_000L), false), (sdk, error) -> started.set(sdk != null ? sdk : error));
        waitFor(() -> started.get() != null);
        out.add("start: " + describe(started.get()));
        // Only a real SDK instance can make the remaining calls; otherwise a single line records
        // that they were skipped.
        if (started.get() instanceof InstallPlusSdk) {
            InstallPlusSdk sdk = (InstallPlusSdk) started.get();
            AtomicReference<String> reply = new AtomicReference<>();
            sdk.getInstall((data, error) -> reply.set("getInstall: " + data));
            waitFor(() -> reply.get() != null);
            // getAndSet(null) takes the line and empties the reference, so the next waitFor waits
            // for the next callback instead of seeing this one.
            out.add(reply.getAndSet(null));
            // awaitInstall is a suspend function, so runBlocking drives it from Java and returns
            // its result directly.
            out.add("awaitInstall: " + BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> sdk.awaitInstall(continuation)));
            // These callbacks are Kotlin function types and must return Unit.INSTANCE.
            sdk.handleWakeUp(wake, (params, error) -> { reply.set("handleWakeUp: " + params + " " + error); return kotlin.Unit.INSTANCE; });
            waitFor(() -> reply.get() != null);
            out.add(reply.getAndSet(null));
            sdk.reportActive((accepted, id, error) -> { reply.set("reportActive: " + accepted + " " + id + " " + error); return kotlin.Unit.INSTANCE; });
            waitFor(() -> reply.get() != null);
            out.add(reply.getAndSet(null));
            sdk.reportRegister("example-user", (accepted, id, error) -> { reply.set("reportRegister: " + accepted + " " + id + " " + error); return kotlin.Unit.INSTANCE; });
            waitFor(() -> reply.get() != null);
            out.add(reply.getAndSet(null));
        } else {
            out.add("getInstall, awaitInstall, handleWakeUp, reportActive, reportRegister: not reached (start gave no SDK)");
        }

        AppInstallBridge bridge = AppInstallBridge.INSTANCE;
        bridge.setServerDomain(SERVER_URL);
        bridge.getAppKey().set(APP_KEY);
        bridge.getClipboardEnabled().set(false);
        AppInstallBridge.init(app);
        // Either init outcome ends the wait: KeyHolder when it failed, SdkHolder when it
        // succeeded.
        waitFor(() -> bridge.getInitState().getState() instanceof KeyHolder || bridge.getInitState().getState() instanceof SdkHolder);
        out.add("compat init: " + describe(bridge.getInitState().getState()));
        AtomicReference<String> legacy = new AtomicReference<>();
        bridge.getInstall((data, error) -> legacy.set("compat getInstall: " + data + " " + error), 5);
        waitFor(() -> legacy.get() != null);
        out.add(legacy.getAndSet(null));
        // handleSchemeWakeUp can throw instead of calling back, so a throw is recorded with its
        // cause chain rather than ending the example.
        try {
            bridge.handleSchemeWakeUp(wake, (data, error) -> legacy.set("compat handleSchemeWakeUp: " + data + " " + error));
            waitFor(() -> legacy.get() != null);
            out.add(legacy.getAndSet(null));
        } catch (Throwable stopped) {
            out.add("compat handleSchemeWakeUp: stopped: " + causes(stopped));
        }
        // Clears the log first so that only messages from the two report calls are collected.
        ShadowLog.clear();
        bridge.reportEffectPoint("example-point", 0L);
        bridge.reportRegister();
        // Idling the main looper runs anything the report calls queued there before the log is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppInstall")) {
            out.add("compat report: " + item.msg);
        }
        return out;
    }

    /**
     * Errors show their category, retryable flag and cause chain; a KeyHolder shows its key and
     * retry flag; anything else goes through String.valueOf, so null prints as null.
     */
    static String describe(Object result) {
        if (result instanceof InstallPlusSdk.InitializationException) {
            InstallPlusSdk.Error error = ((InstallPlusSdk.InitializationException) result).getError();
            return "error " + error.getCategory() + " (retryable " + error.getRetryable() + "): " + causes((Throwable) result);
        }
        if (result instanceof KeyHolder) {
            return "failed " + ((KeyHolder) result).key + " (retry flag " + ((KeyHolder) result).flag + ")";
        }
        return String.valueOf(result);
    }

    static String causes(Throwable error) {
        StringBuilder text = new StringBuilder();
        // Walks getCause from the given throwable, writing Type: message for each, with causes
        // after " <- ", and stops at a null cause.
        for (Throwable t = error; t != null; t = t.getCause()) {
            text.append(t == error ? "" : " <- ").append(t.getClass().getSimpleName()).append(": ").append(t.getMessage());
        }
        return text.toString();
    }

    /** Lets the main looper run until [done] holds, for at most 20 s. */
    public static void waitFor(BooleanSupplier done) {
        // The 20 s deadline is wall-clock time, and the loop ends as soon as done holds, which is
        // checked before each idle.
        long end = System.currentTimeMillis() + 20_000L;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Idling runs the work queued on the main looper, where callbacks arrive; the 20 ms
            // sleep gives background threads time between checks.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
