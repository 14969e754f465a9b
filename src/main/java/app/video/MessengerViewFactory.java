/*
 * Builds a VodPlatformView for each Flutter platform view request and passes it the shared
 * messenger and the creation arguments decoded by StandardMessageCodec.
 */
package app.video;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Collections;
import java.util.Map;

public final class MessengerViewFactory extends PlatformViewFactory {
  public final BinaryMessenger messenger;
  public MessengerViewFactory(BinaryMessenger messenger) {
    super(StandardMessageCodec.INSTANCE);
    this.messenger = messenger;
  }
  @Override
  public PlatformView create(Context context, int viewId, Object args) {
    // Null or non-map arguments become an empty immutable map, so the view always receives a map.
    Map<String, Object> params = args instanceof Map ? (Map<String, Object>) args : Collections.emptyMap();
    return new VodPlatformView(context, messenger, viewId, params);
  }
}
