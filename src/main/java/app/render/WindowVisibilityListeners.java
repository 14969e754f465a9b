/*
 * Installs a window visibility callback on a view and returns a Releasable that removes it. On API
 * 34 and up a ViewTreeObserver-based observer works for any view. Older versions support only the
 * two aspect-ratio widgets, through their own listener setter.
 */
package app.render;

import android.os.Build;
import android.view.View;

import com.dc.dcsdk.widget.AspectRatioSurfaceView;
import com.dc.dcsdk.widget.AspectRatioTextureView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public abstract class WindowVisibilityListeners {
   /**
    * Casts without checking; the releasables below call it only for views whose type was already
    * checked.
    */
   public static final void clearSurfaceWindowVisibilityListener(View view) {
      ((AspectRatioSurfaceView)view).setWindowVisibilityListener$DCSDK_release((Function1)null);
   }

   public static final void clearTextureWindowVisibilityListener(View view) {
      ((AspectRatioTextureView)view).setWindowVisibilityListener$DCSDK_release((Function1)null);
   }

   public static final Releasable observeWindowVisibility(final View view, final Function1<? super Boolean, Unit> onVisibility) {
      if (Build.VERSION.SDK_INT >= 34) {
         return new WindowVisibilityObserver(view, onVisibility);
      } else if (view instanceof AspectRatioSurfaceView) {
         ((AspectRatioSurfaceView)view).setWindowVisibilityListener$DCSDK_release(onVisibility);
         return new Releasable() {
            @Override
            public void release() {
               clearSurfaceWindowVisibilityListener(view);
            }
         };
      } else if (view instanceof AspectRatioTextureView) {
         ((AspectRatioTextureView)view).setWindowVisibilityListener$DCSDK_release(onVisibility);
         return new Releasable() {
            @Override
            public void release() {
               clearTextureWindowVisibilityListener(view);
            }
         };
      } else {
         // Null means nothing was installed, so callers must check before releasing.
         return null;
      }
   }
}
