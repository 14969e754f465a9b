/* Stand-in for Flutter's Android embedding (io.flutter), which no registry serves: only the members this tree uses. */
package io.flutter.plugin.common;

/** Carries method calls between channels and the host engine (the stand-in skips byte encoding). */
public interface BinaryMessenger {
    /** Sets or clears (null) the handler for calls that the Dart side makes on a channel. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** A call from the plug-in to the Dart side; reply may be null. */
    void send(String channel, MethodCall call, MethodChannel.Result reply);
}
