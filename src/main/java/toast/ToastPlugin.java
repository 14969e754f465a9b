/*
 * Flutter plugin that binds a method channel to a MethodHandler while attached to an engine and
 * unbinds it when detached.
 */
package toast;

import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

public final class ToastPlugin implements FlutterPlugin {
   public MethodChannel channel;

   public final void setup(BinaryMessenger messenger, Context context) {
      // Messages are routed by this fixed channel name.
      this.channel = new MethodChannel(messenger, "SampleAuthor/fluttertoast");
      MethodHandler handler = new MethodHandler(context);
      MethodChannel current = this.channel;
      if (current != null) {
         current.setMethodCallHandler(handler);
      }

   }

   public final void teardown() {
      MethodChannel current = this.channel;
      if (current != null) {
         // Removing the handler before dropping the reference stops further calls from reaching
         // MethodHandler. The null check makes a second teardown harmless.
         current.setMethodCallHandler(null);
      }

      this.channel = null;
   }

   @Override
   public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
      BinaryMessenger messenger = binding.getBinaryMessenger();
      // The handler receives the application context, not an activity.
      Context context = binding.getApplicationContext();
      this.setup(messenger, context);
   }

   @Override
   public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
      this.teardown();
   }
}
