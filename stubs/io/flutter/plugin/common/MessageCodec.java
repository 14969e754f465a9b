/* Stand-in for Flutter's Android embedding (io.flutter), which no registry serves: only the members this tree uses. */
package io.flutter.plugin.common;

/** Marks the codec a platform view factory decodes its creation arguments with. */
public interface MessageCodec<T> {
}
