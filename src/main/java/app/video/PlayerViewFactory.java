/*
 * Creates a PlayerVideoView for each Flutter platform view request and hands it the view id and
 * the creation arguments decoded by the codec.
 */
package app.video;

import android.content.Context;

import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

import app.privatechat.PlayerManager;

//视图工厂
public class PlayerViewFactory extends PlatformViewFactory {

  public PlayerManager player;

  public PlayerViewFactory(PlayerManager player) {
    super(StandardMessageCodec.INSTANCE);
    this.player = player;
  }

  @Override
  public PlatformView create(Context context, int i, Object o) {

    // A null argument passes through as null, and any other non-map value throws
    // ClassCastException.
    Map creationParams = (Map) o;

    return new PlayerVideoView(context, i, creationParams);
  }
}
