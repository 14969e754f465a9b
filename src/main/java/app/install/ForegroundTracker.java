/*
 * Process-wide activity lifecycle listener with static state. register resets the counter and
 * flags, bumps generation, subscribes to the Application and posts finishStartup 300 ms later on
 * the main thread. finishStartup sets counter.closed from the foreground check and the event
 * count, then marks ready. requestStop waits for ready before unregistering. Every callback except
 * onActivitySaveInstanceState bumps state.refCount, and the resume callbacks remember the activity
 * weakly.
 */
package app.install;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import kotlin.Unit;

public final class ForegroundTracker implements Application.ActivityLifecycleCallbacks {
   public static final ForegroundTracker INSTANCE = new ForegroundTracker();
   /**
    * Shared counter. refCount counts lifecycle events since the last register, and finishStartup
    * sets closed.
    */
   public static final CounterState state;
   public static volatile WeakReference resumedActivity;
   public static Application application;
   /**
    * Each register increments this value. A finishStartup carrying an older value does nothing, so
    * a delayed task from an earlier registration can't mark the newer one ready.
    */
   public static int generation;
   public static boolean ready;
   /**
    * Set by requestStop. If the stop arrives before ready, finishStartup performs the unregister
    * instead.
    */
   public static boolean pendingStop;

   // Runs after the startup delay; ignored when a newer registration has replaced this one.
   public static final Unit finishStartup(int gen) {
      try {
         synchronized(INSTANCE) {
            if (gen == generation) {
               CounterState counter = state;
               boolean foreground = DeviceInfo.isAppForeground();
               // closed is true only if the app is foreground and no event was counted since
               // register; e.g. foreground with one resume counted gives refCount 1 and closed
               // false.
               counter.closed = foreground && counter.refCount.get() == 0;
               ready = true;
               if (pendingStop) {
                  unregister();
               }
            }
         }
      } catch (Throwable e) {
         try {
            Log.w("InstallPlusSdk", "g12 failed: ".concat(e.getClass().getSimpleName()));
         } catch (Throwable ignored) {
         }
      }

      return Unit.INSTANCE;
   }

   public final synchronized void register(Application app) {
      // Drops any earlier registration first, so repeated register calls don't leave the listener
      // subscribed twice.
      unregister();
      state.refCount.set(0);
      state.closed = false;
      resumedActivity = (WeakReference)null;
      ready = false;
      pendingStop = false;
      // The pre-incremented value is captured by the delayed task and compared in finishStartup.
      int gen = ++generation;

      try {
         app.registerActivityLifecycleCallbacks(this);
      } catch (Exception e) {
         // On failure application stays null and nothing is posted, so ready stays false and
         // requestStop only records pendingStop.
         return;
      }

      application = app;
      Handler handler = MainThread.handler;
      MainThread.postOnMainDelayed(300L, () -> finishStartup(gen));
   }

   public final synchronized void requestStop() {
      pendingStop = true;
      // Before ready the stop is only recorded, and finishStartup acts on it.
      if (ready) {
         unregister();
      }

   }

   /**
    * Calls into the Application only when one is registered; application is cleared in either
    * case.
    */
   public static void unregister() {
      Application app = application;
      if (app != null) {
         try {
            app.unregisterActivityLifecycleCallbacks(INSTANCE);
         } catch (Exception e) {
         }
      }

      application = (Application)null;
   }

   @Override
   public void onActivityCreated(Activity activity, Bundle bundle) {
      try {
         WakeIntentCapture capture = WakeIntentCapture.INSTANCE;
         Intent intent = activity.getIntent();
         synchronized (capture) {
            // A null bundle means a fresh creation rather than a restore from saved state, so only
            // fresh creations capture a wake intent.
            if (bundle == null) {
               capture.captureWakeIntent(intent);
            }
         }
         LaunchSourceTracker.INSTANCE.onActivityIntent(activity.getIntent(), bundle);
      } catch (Throwable e) {
         try {
            Log.w("InstallPlusSdk", "g15 failed: ".concat(e.getClass().getSimpleName()));
         } catch (Throwable ignored) {
         }
      }

      // Runs after the try, so the event is counted even when capture failed.
      setResumedActivity((Activity)null, false);
   }

   @Override
   public void onActivityDestroyed(Activity activity) {
      setResumedActivity((Activity)null, false);
   }

   @Override
   public void onActivityStarted(Activity activity) {
      setResumedActivity((Activity)null, false);
   }

   @Override
   public void onActivityPostResumed(Activity activity) {
      setResumedActivity(activity, true);
   }

   @Override
   public void onActivityStopped(Activity activity) {
      setResumedActivity((Activity)null, false);
   }

   @Override
   public void onActivityResumed(Activity activity) {
      setResumedActivity(activity, true);
   }

   @Override
   public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
   }

   @Override
   public void onActivityPaused(Activity activity) {

      try {
         // Pauses are counted like every other lifecycle event.
         state.refCount.incrementAndGet();
         Reference current = resumedActivity;
         // Clears the remembered activity only if it is the one pausing, so a different activity
         // resumed since then is kept.
         if ((current != null ? (Activity) current.get() : null) == activity) {
            resumedActivity = (WeakReference)null;
         }
      } catch (Throwable e) {
         try {
            Log.w("InstallPlusSdk", "g14 failed: ".concat(e.getClass().getSimpleName()));
         } catch (Throwable ignored) {
         }
      }

   }

   // Counts every lifecycle event and remembers the resumed activity.
   public static void setResumedActivity(Activity activity, boolean resumed) {
      try {
         state.refCount.incrementAndGet();
         if (activity != null && resumed) {
            // A weak reference, so the tracker does not keep a finished activity in memory.
            resumedActivity = new WeakReference(activity);
         }
      } catch (Throwable e) {
         try {
            Log.w("InstallPlusSdk", "g13 failed: ".concat(e.getClass().getSimpleName()));
         } catch (Throwable ignored) {
         }
      }

   }

   static {
      state = new CounterState();
   }
}
