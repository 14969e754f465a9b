/*
 * Creates one SellyLivePlatformView per Flutter platform-view request with the shared messenger
 * and view id; creation arguments that are not a map become an empty map, so the view starts with
 * default fields and does not autoplay.
 */
package app.video;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Collections;
import java.util.Map;

/** Selly 最小 PlatformView 工厂，一实例一播放器。 */
public final class SellyLiveViewFactory extends PlatformViewFactory {

  public final BinaryMessenger messenger;

  public SellyLiveViewFactory(BinaryMessenger messenger) {
    super(StandardMessageCodec.INSTANCE);
    this.messenger = messenger;
  }

  @Override
  public PlatformView create(Context context, int viewId, Object args) {
    Map<?, ?> params = args instanceof Map<?, ?> ? (Map<?, ?>) args : Collections.emptyMap();
    return new SellyLivePlatformView(context, messenger, viewId, params);
  }
}
