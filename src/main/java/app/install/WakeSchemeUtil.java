/*
 * Checks whether this app declares an activity for the wake URL scheme and logs a warning if not.
 * tryOpenWake plugs a PackageManager query and Log.w into probeScheme. probeScheme asks whether
 * anything handles a sample "<scheme>://open/c/x" URL. Through tryOpenWake, the shared warned flag
 * limits the warning to once per process.
 */
package app.install;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function1;

import kotlin.Unit;

public abstract class WakeSchemeUtil {
   public static final AtomicBoolean warned = new AtomicBoolean();

   public static final Unit logWarning(String message) {
      Log.w("InstallPlusSdk", message);
      return Unit.INSTANCE;
   }

   public static final void tryOpenWake(Context context, String scheme) {
      probeScheme(scheme, warned, (Function1)(new Function1() {
         public final Boolean invoke(Object it) {
            return WakeSchemeUtil.canHandleIntent(context, (String) it);
         }
      }), (Function1)(new Function1() {
         public final Unit invoke(Object it) {
            return WakeSchemeUtil.logWarning((String) it);
         }
      }));
   }

   // Warns once when no activity of this app resolves the wake scheme.
   public static final void probeScheme(String scheme, AtomicBoolean warned, Function1 canHandle, Function1 warn) {
      try {
         // canHandle runs on every call, and compareAndSet runs only when no handler was found;
         // exceptions from either function are swallowed.
         if (!(Boolean)canHandle.invoke(scheme + "://open/c/x") && warned.compareAndSet(false, true)) {
            warn.invoke("No Activity in this app handles the wake scheme \"" + scheme + "://\"; declare <data android:scheme=\"" + scheme + "\" /> (lowercase app key, no host) on the wake Activity, or URL-scheme wake will never reach the app");
         }
      } catch (Exception e) {
      }

   }

   public static final boolean canHandleIntent(Context context, String token) {
      // token here is the full URL string from probeScheme; the package and BROWSABLE filters
      // count only this app's activities that accept the link as a browsable VIEW.
      Intent intent = (new Intent("android.intent.action.VIEW", Uri.parse(token))).addCategory("android.intent.category.BROWSABLE").setPackage(context.getPackageName());
      Collection activities = context.getPackageManager().queryIntentActivities(intent, 0);
      // Any match at all counts as handled.
      return !activities.isEmpty();
   }
}
