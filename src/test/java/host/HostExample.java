package host;

import static org.robolectric.Shadows.shadowOf;

import android.widget.Toast;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import toast.ToastPlugin;

/**
 * The start: runs the plug-ins under the host and feeds them the calls file named by -Dcalls
 * (default src/test/java/host/toast.calls). Lines:
 *   call CHANNEL METHOD [JSON arguments]
 *   view TYPE ID [JSON arguments]      (creates a platform view and adds it to the Activity)
 *   dispose ID                         (disposes a platform view)
 *   idle [MS]                          (lets the main looper run, moving the clock by MS)
 *   activity STEP...                   (moves the Activity through its lifecycle: pause stop restart start resume)
 *   detach                             (detaches the plug-ins from the engine)
 * Blank lines and lines starting with # are skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /** The plug-ins, as the app's generated registrant adds them to the engine. */
    static FlutterPlugin[] registeredPlugins() {
        return new FlutterPlugin[] {new ToastPlugin(), new agora.stream.PlaybackHost(), new app.lifecycle.PlayerPlugin()};
    }

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls", "src/test/java/host/toast.calls");
        run(Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8), System.out);
        // What Android showed the user.
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            Object text = ReflectionHelpers.getField(shadowOf(toast), "text");
            System.out.println("toast shown: \"" + text + "\"" + (shadowOf(toast).isCancelled() ? " (cancelled)" : ""));
        }
    }

    public static Host run(Iterable<String> lines, PrintStream out) throws Exception {
        ShadowChoreographer.setPaused(true);  // frames come as the clock moves (60 Hz), not back to back
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        Host host = new Host(out).attach(registeredPlugins());
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.println("> " + line);
            String[] words = line.split("\\s+", 4);
            switch (words[0]) {
                case "call":
                    host.call(words[1], words[2], words.length > 3 ? parse(words[3]) : null);
                    break;
                case "view":
                    host.createView(words[1], Integer.parseInt(words[2]), words.length > 3 ? parse(words[3]) : null);
                    break;
                case "dispose":
                    host.disposeView(Integer.parseInt(words[1]));
                    break;
                case "idle":
                    host.idle(words.length > 1 ? Long.parseLong(words[1]) : 0);
                    break;
                case "activity":
                    for (String step : line.substring(9).trim().split("\\s+")) {
                        ActivityController.class.getMethod(step).invoke(host.activityController);
                    }
                    host.idle(0);
                    break;
                case "detach":
                    host.detach();
                    break;
                default:
                    throw new IllegalArgumentException("unknown line: " + line);
            }
        }
        return host;
    }

    private static Object parse(String json) throws Exception {
        return Host.fromJson(new JSONTokener(json).nextValue());
    }
}
