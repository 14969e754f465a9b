package app.render;

import android.view.View;
import android.view.ViewTreeObserver;

import kotlin.jvm.functions.Function1;

public final class WindowVisibilityObserver implements Releasable {
   public final ViewTreeObserver viewTreeObserver;
   public final ViewTreeObserver.OnWindowVisibilityChangeListener listener;

   public WindowVisibilityObserver(View view, final Function1 onVisibility) {
      super();
      // The observer is captured once here. release removes the listener only while that observer
      // is still alive.
      this.viewTreeObserver = view.getViewTreeObserver();
      this.listener = new ViewTreeObserver.OnWindowVisibilityChangeListener() {
         @Override
         public void onWindowVisibilityChanged(int visibility) {
            // Visibility 0 is View.VISIBLE. Any other value reports false.
            onVisibility.invoke(visibility == 0);
         }
      };
      this.viewTreeObserver.addOnWindowVisibilityChangeListener(this.listener);
   }

   @Override
   public void release() {
      if (this.viewTreeObserver.isAlive()) {
         this.viewTreeObserver.removeOnWindowVisibilityChangeListener(this.listener);
      }

   }
}
