package app.render;

import android.view.View;
import android.view.ViewTreeObserver;

import kotlin.jvm.functions.Function1;

public final class WindowVisibilityObserver implements Releasable {
   public final ViewTreeObserver viewTreeObserver;
   public final ViewTreeObserver.OnWindowVisibilityChangeListener listener;
   private final View view;

   public WindowVisibilityObserver(View view, final Function1 onVisibility) {
      super();
      // The observer is captured once here. release removes the listener from the view's current
      // observer, which holds it after a temporary observer is merged on attach.
      this.view = view;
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
      ViewTreeObserver current = this.view.getViewTreeObserver();
      if (current.isAlive()) {
         current.removeOnWindowVisibilityChangeListener(this.listener);
      }

   }
}
