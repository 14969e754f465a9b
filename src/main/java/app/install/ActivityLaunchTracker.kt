package app.install

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.view.ViewTreeObserver
import java.lang.ref.WeakReference
import java.util.concurrent.TimeoutException

/**
 * The clipboard probe of automatic collection: it follows the resumed activity and, once that
 * window has focus, reads the clipboard (up to three tries a second apart, see [Retrier]), so that
 * [resolve] can hand the read on to [ClipboardReferrerSource].
 */
internal class ActivityLaunchTracker(private val application: Application) : Application.ActivityLifecycleCallbacks {
    @Volatile
    var resumed = false

    @Volatile
    var session: ClipMatchResult? = null

    /** Set when [resolve] gave up waiting. */
    @Volatile
    var attempted = false

    val windowRef = WeakHolder()
    private val startedAt = SystemClock.elapsedRealtime()
    private val clipboard = ClipboardAccess(application)
    private val read = BlockingResult()
    private val retrier = Retrier(
        { view -> ClipboardReader.readClipboardCode(clipboard.resolveManager(), { session = it }, { (view as View).hasWindowFocus() }) },
        { view -> (view as View).hasWindowFocus() },
        { delay, task -> MainThread.postOnMainDelayed((delay as Number).toLong()) { (task as Function0<*>).invoke() } },
        { outcome -> read.complete(outcome, null) },
    )

    init {
        application.registerActivityLifecycleCallbacks(this)
        // An activity resumed before the engine started is known to the pre-start tracker.
        (ForegroundTracker.resumedActivity?.get() as Activity?)?.let { MainThread.runOnMainThread { onActivityResumed(it) } }
    }

    fun elapsedSinceStart(): Long = SystemClock.elapsedRealtime() - startedAt

    /** The clipboard read a focused window made, waiting up to [maxWaitMs]; null when none came. */
    fun resolve(maxWaitMs: Long): PollResult? = try {
        read.await(maxWaitMs) as PollResult?
    } catch (_: TimeoutException) {
        attempted = true
        null
    }

    fun unregister() = application.unregisterActivityLifecycleCallbacks(this)

    override fun onActivityResumed(activity: Activity) {
        resumed = true
        val view = activity.window?.decorView ?: return
        windowRef.ref = WeakReference(view)
        if (view.hasWindowFocus()) {
            retrier.attempt(retrier.currentAttempt, view)
            return
        }
        view.viewTreeObserver.addOnWindowFocusChangeListener(object : ViewTreeObserver.OnWindowFocusChangeListener {
            override fun onWindowFocusChanged(hasFocus: Boolean) {
                if (!hasFocus) return
                view.viewTreeObserver.removeOnWindowFocusChangeListener(this)
                retrier.attempt(retrier.currentAttempt, view)
            }
        })
    }

    override fun onActivityPaused(activity: Activity) {
        resumed = false
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivityStarted(activity: Activity) = Unit

    override fun onActivityStopped(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) = Unit
}
