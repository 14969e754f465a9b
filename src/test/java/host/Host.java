/*
 * Plays the Flutter engine's part for plug-ins under Robolectric. A test builds it with a
 * PrintStream and calls attach with the plug-ins, whose onAttachedToEngine registers channel
 * handlers and view factories into this object. The test then drives them with call, createView,
 * disposeView and idle, and ends with detach. Every entry point finishes with idle, which hands
 * surfaces to waiting TextureViews, runs the paused main looper and creates or destroys the
 * services the plug-ins asked for. Replies and messages to Dart are appended to the replies and
 * toDart lists and echoed to the stream, so a test can assert on them and read a transcript.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;
import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.TextureRegistry;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Does the Flutter engine's part for the plug-ins, under Robolectric: an Activity, the plug-in binding
 * (messenger, platform-view and texture registries), calls delivered to the channels' handlers, and every
 * reply and message to Dart recorded and printed.
 */
public final class Host implements BinaryMessenger, PlatformViewRegistry, TextureRegistry {
    /** A reply to a call, or a message a plug-in sent to Dart. */
    public static final class Message {
        /**
         * The channel and method of the call or message. kind is "success", "error" or
         * "notImplemented" for replies and "event" for messages to Dart.
         */
        public final String channel;
        public final String method;
        public final String kind;
        public final Object value;

        Message(String channel, String method, String kind, Object value) {
            this.channel = channel;
            this.method = method;
            this.kind = kind;
            this.value = value;
        }

        @Override
        public String toString() {
            // The value is printed through json, so nested maps and lists read as JSON in the
            // transcript.
            return kind + " " + channel + " " + method + " " + json(value);
        }
    }

    /**
     * setup() brings the Activity to resumed. Field initialisers run in order before the
     * constructor body, so the activity and the root layout already exist when the constructor
     * uses them.
     */
    public final ActivityController<Activity> activityController = Robolectric.buildActivity(Activity.class).setup();
    public final Activity activity = activityController.get();
    public final FrameLayout root = new FrameLayout(activity);
    public final List<Message> replies = new ArrayList<>();
    public final List<Message> toDart = new ArrayList<>();

    /** The data of the last event of that type sent to Dart, or null. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> lastEvent(String type) {
        // Each matching message overwrites found, so the last one sent wins. Its value is read as
        // a map, and that map's "data" entry is returned.
        Map<String, Object> found = null;
        for (Message m : toDart) {
            if (m.method.equals(type)) {
                found = (Map<String, Object>) ((Map<String, Object>) m.value).get("data");
            }
        }
        return found;
    }
    /**
     * Platform views by their id, added by createView and removed by disposeView.
     */
    public final Map<Integer, PlatformView> views = new HashMap<>();
    /** The services the plug-ins started and that still run, by class name. */
    public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * One handler per channel name; registering again replaces the earlier handler.
     */
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private final PrintStream out;
    /**
     * Starts at 1 and grows with each producer, so every producer gets its own id.
     */
    private long nextTextureId = 1;

    public Host(PrintStream out) {
        this.out = out;
        // The root gets a fixed 1080x1920 size, so views added to it are laid out at a concrete
        // size.
        activity.setContentView(root, new ViewGroup.LayoutParams(1080, 1920));
    }

    /** Attaches the plug-ins as the engine does after a generated registrant added them. */
    public Host attach(FlutterPlugin... added) {
        // One binding serves every plug-in added in this call. The host is its messenger, its
        // platform-view registry and its texture registry.
        FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(
                activity.getApplicationContext(), this, this, this);
        for (FlutterPlugin plugin : added) {
            // Each plug-in is recorded before it attaches, so detach reaches it later.
            plugins.add(plugin);
            plugin.onAttachedToEngine(binding);
            // ActivityAware plug-ins also get an activity binding whose Activity is the host's.
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(() -> activity);
            }
        }
        // idle(0) runs whatever the plug-ins posted while attaching.
        idle(0);
        return this;
    }

    /** Detaches every plug-in, as the engine does when it is destroyed. */
    public void detach() {
        FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(
                activity.getApplicationContext(), this, this, this);
        for (FlutterPlugin plugin : plugins) {
            // Each plug-in leaves the Activity before the engine. The list is then cleared, so a
            // second detach does nothing.
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
            plugin.onDetachedFromEngine(binding);
        }
        plugins.clear();
        idle(0);
    }

    /** Delivers a call from Dart; returns the reply if it came before the main looper went idle. */
    public Message call(String channel, String method, Object arguments) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        // The reply count before the call. The first reply appended after this index belongs to
        // this call.
        int before = replies.size();
        if (handler == null) {
            // An unknown channel answers notImplemented with a text instead of throwing, so a test
            // can assert on it.
            reply(channel, method, "notImplemented", "no handler on this channel");
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    reply(channel, method, "success", result);
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    // An error reply's value is a three-item list: code, message, details.
                    List<Object> error = new ArrayList<>();
                    error.add(errorCode);
                    error.add(errorMessage);
                    error.add(errorDetails);
                    reply(channel, method, "error", error);
                }

                @Override
                public void notImplemented() {
                    reply(channel, method, "notImplemented", null);
                }
            });
        }
        // Idling lets replies posted to the main looper arrive before the check. A reply a
        // background thread sends later is still recorded in replies, but this call returns null.
        // For example, with 3 replies before and one added, size 4 > 3, so replies.get(3) is
        // returned.
        idle(0);
        return replies.size() > before ? replies.get(before) : null;
    }

    /** Creates a platform view as the engine does for a Dart widget, and adds it to the Activity. */
    public View createView(String type, int id, Object arguments) {
        PlatformViewFactory factory = factories.get(type);
        if (factory == null) {
            throw new IllegalArgumentException("no platform view factory " + type);
        }
        PlatformView platformView = factory.create(activity, id, arguments);
        // A repeated id replaces the earlier map entry.
        views.put(id, platformView);
        View view = platformView.getView();
        root.addView(view, new FrameLayout.LayoutParams(1080, 1920));
        out.println("view " + type + " " + id + " -> " + view.getClass().getName());
        idle(0);
        return view;
    }

    /** Disposes a platform view as the engine does when its widget goes away. */
    public void disposeView(int id) {
        PlatformView platformView = views.remove(id);
        // An unknown or already disposed id only idles.
        if (platformView != null) {
            // The view leaves the hierarchy before dispose runs.
            root.removeView(platformView.getView());
            platformView.dispose();
            out.println("dispose view " + id);
        }
        idle(0);
    }

    /**
     * Lets the main looper run what is due now, then moves the clock by ms and runs what became due. The plug-ins' own
     * threads (a coroutine on Dispatchers.IO, say) run in real time: they get the same time, up to half a second.
     */
    public void idle(long ms) {
        // Surfaces come first, so onSurfaceTextureAvailable runs before the looper processes the
        // work queued behind it.
        giveSurfaces(root);
        shadowOf(Looper.getMainLooper()).idle();
        if (ms > 0) {
            try {
                // Other threads get real time capped at 500 ms. For example, idle(2000) sleeps 500
                // ms but moves the looper clock by 2000 ms.
                Thread.sleep(Math.min(ms, 500));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
            // A traversal scheduled at that instant holds back the messages behind it until its frame: run that frame.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        // Services are handled last, so start requests from anything that just ran are picked up
        // in the same idle.
        runServices();
    }

    /** The compositor's part, which Robolectric leaves out: a TextureView in the window gets its surface. */
    private static void giveSurfaces(View view) {
        if (view instanceof TextureView) {
            TextureView texture = (TextureView) view;
            // Only a TextureView with no surface yet, attached to the window and with a listener,
            // gets one. Once setSurfaceTexture runs, isAvailable is true, so later idles skip that
            // view.
            if (!texture.isAvailable() && texture.isAttachedToWindow() && texture.getSurfaceTextureListener() != null) {
                SurfaceTexture surface = new SurfaceTexture(0);
                texture.setSurfaceTexture(surface);
                // Sizes are clamped to at least 1 because a view not yet laid out reports 0.
                texture.getSurfaceTextureListener().onSurfaceTextureAvailable(
                        surface, Math.max(texture.getWidth(), 1), Math.max(texture.getHeight(), 1));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                giveSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Android's part, which Robolectric leaves out: creates the services the plug-ins start, destroys those stopped. */
    private void runServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Drains the queue of started-service intents. A service is created once per class name
        // and reused by later starts.
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                try {
                    // The class is loaded from the intent's component name and built with that
                    // intent, and create runs its onCreate.
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, service);
                out.println("service " + name + " created");
            }
            // Each start intent delivers one startCommand to that one instance.
            service.startCommand(0, 1);
            Notification notification = shadowOf(service.get()).getLastForegroundNotification();
            if (notification != null) {
                out.println("foreground notification \"" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + "\" icon " + notification.getSmallIcon());
            }
        }
        // Services stopped from outside are destroyed.
        for (Intent intent; (intent = app.getNextStoppedService()) != null; ) {
            destroyService(intent.getComponent().getClassName());
        }
        // The loop goes over a copy of the key set because destroyService removes entries while it
        // runs. Services that stopped themselves are destroyed too.
        for (String name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                destroyService(name);
            }
        }
    }

    private void destroyService(String name) {
        // Removing first makes an unknown or already destroyed name a no-op.
        ServiceController<? extends Service> service = services.remove(name);
        if (service != null) {
            service.destroy();
            out.println("service " + name + " destroyed");
        }
    }

    private void reply(String channel, String method, String kind, Object value) {
        Message message = new Message(channel, method, kind, value);
        replies.add(message);
        out.println("reply " + message);
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        // A null handler unregisters the channel, so later calls on it get notImplemented.
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        // The reply callback is ignored, so nothing ever answers a message sent to Dart.
        Message message = new Message(channel, call.method, "event", call.arguments);
        toDart.add(message);
        out.println("to Dart " + message);
    }

    @Override
    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        // Returns true only when the type was new; a second registration still replaces the first
        // factory.
        return factories.put(viewTypeId, factory) == null;
    }

    @Override
    public SurfaceProducer createSurfaceProducer() {
        long id = nextTextureId++;
        return new SurfaceProducer() {
            // Each producer is backed by its own SurfaceTexture and reports 1x1 until setSize is
            // called.
            private final SurfaceTexture texture = new SurfaceTexture((int) id);
            private Surface surface;
            private Callback callback;
            private int width = 1;
            private int height = 1;

            @Override
            public long id() {
                return id;
            }

            @Override
            public void release() {
                // The cleanup callback fires only if a surface was handed out. The surface is
                // released before the texture.
                if (callback != null && surface != null) {
                    callback.onSurfaceCleanup();
                }
                if (surface != null) {
                    surface.release();
                    surface = null;
                }
                texture.release();
            }

            @Override
            public void setSize(int w, int h) {
                width = w;
                height = h;
                // The texture's buffer size follows setSize, so a surface made afterwards gets
                // that size.
                texture.setDefaultBufferSize(w, h);
            }

            @Override
            public int getWidth() {
                return width;
            }

            @Override
            public int getHeight() {
                return height;
            }

            @Override
            public Surface getSurface() {
                // The surface is made on first request and reused until release.
                if (surface == null) {
                    surface = new Surface(texture);
                }
                return surface;
            }

            @Override
            public void setCallback(Callback c) {
                callback = c;
            }
        };
    }

    /** Dart values as the standard codec decodes them: maps, lists, strings, ints (Integer or Long), doubles. */
    public static Object fromJson(Object json) throws JSONException {
        // JSON objects and arrays become maps and lists, converted recursively down to their
        // leaves.
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        // A Long that fits an int becomes an Integer. For example, 5L turns into 5, while
        // 5000000000L stays a Long.
        if (json instanceof Long && (Long) json == ((Long) json).intValue()) {
            return ((Long) json).intValue();
        }
        // JSONObject.NULL becomes null; strings, doubles and booleans pass through unchanged.
        return json == JSONObject.NULL ? null : json;
    }

    static String json(Object value) {
        // JSONObject.wrap turns maps, lists and primitives into JSON. When it returns null, the
        // value's String.valueOf text is printed instead.
        Object wrapped = JSONObject.wrap(value);
        return wrapped == null ? String.valueOf(value) : wrapped.toString();
    }
}
