package app.install.compat

import android.content.Intent

/**
 * Recognizes the intents the compat wake-up path handles.
 */
object IntentChecks {
  /**
   * Whether this intent is a `VIEW` intent carrying a `Uri` with a non-empty host.
   */
  @JvmStatic
  fun isBrowsableViewIntent(intent: Intent?): Boolean {
    val action = intent?.action
    val hasData = intent?.data != null
    val host = intent?.data?.host
    // Only the action, data and host are checked. Intent categories are not examined.
    val isViewish = hasData && !host.isNullOrEmpty() && action == Intent.ACTION_VIEW
    return isViewish
  }
}
