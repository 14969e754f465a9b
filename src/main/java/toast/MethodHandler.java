/*
 * Answers the two toast calls from the Flutter method channel and answers notImplemented to any
 * other method. showToast builds a Toast from the call's arguments and swaps in a styled TextView
 * when any colour or font size is given. It then places the toast and keeps it in the toast field,
 * which cancel later reads and clears.
 */
package toast;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Handles the Dart toast API on "SampleAuthor/fluttertoast": showToast (msg, length, gravity, bgcolor,
 * textcolor, fontSize) and cancel, both answering true.
 */
public final class MethodHandler implements MethodChannel.MethodCallHandler {
   private final Context context;
   /**
    * The last toast shown, or null after cancel; only showToast sets it.
    */
   private Toast toast;

   public MethodHandler(Context context) {
      this.context = context;
   }

   @Override
   public void onMethodCall(MethodCall call, MethodChannel.Result result) {
      switch (call.method) {
         case "showToast":
            this.showToast(call);
            result.success(true);
            break;
         case "cancel":
            Toast current = this.toast;
            if (current != null) {
               current.cancel();
               // Cleared so that a second cancel finds nothing and still answers true.
               this.toast = null;
            }
            result.success(true);
            break;
         default:
            result.notImplemented();
      }
   }

   private void showToast(MethodCall call) {
      String msg = call.argument("msg");
      // Any length but "long", including a missing one, gives the short duration.
      int duration = "long".equals(call.argument("length")) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
      // Read as Number because the standard codec sends a Dart int as Integer or Long. A colour
      // such as 0xFF2196F3 exceeds the int range and arrives as a Long, and intValue keeps its low
      // 32 bits, which are the ARGB value.
      Number bgcolor = call.argument("bgcolor");
      Number textcolor = call.argument("textcolor");
      Number fontSize = call.argument("fontSize");
      Toast shown = Toast.makeText(this.context, msg, duration);
      if (bgcolor != null || textcolor != null || fontSize != null) {
         // Colours or a size ask for a styled view in place of the system one.
         TextView text = new TextView(this.context);
         text.setText(msg);
         // Padding is in pixels: 24 on the left and right, 12 on the top and bottom.
         text.setPadding(24, 12, 24, 12);
         if (bgcolor != null) {
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(24f);
            background.setColor(bgcolor.intValue());
            text.setBackground(background);
         }
         if (textcolor != null) {
            text.setTextColor(textcolor.intValue());
         }
         if (fontSize != null) {
            // setTextSize with one argument takes scaled pixels, so fontSize 16 means 16 sp.
            text.setTextSize(fontSize.floatValue());
         }
         shown.setView(text);
      }
      String gravity = call.argument("gravity");
      if ("top".equals(gravity)) {
         shown.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
      } else if ("center".equals(gravity)) {
         shown.setGravity(Gravity.CENTER, 0, 0);
      } else {
         shown.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 100);
      }
      // Stored before show so that a cancel arriving next reaches this toast; the reference to any
      // earlier toast is replaced.
      this.toast = shown;
      shown.show();
   }
}
