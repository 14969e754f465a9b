package events;

/** Implemented by com.example.flutter_plugin_player.Utils; nothing in the tree calls a member through it. */
public interface CancelHandle {
}
