/*
 * Records the first launch that reaches it and later sorts that launch into launcher, browser,
 * other or unknown. onActivityIntent reports only fresh activity starts. resolveLaunch reports
 * stored evidence when no launch has been recorded yet. recordLaunch keeps only the first record,
 * so whichever caller reaches it first wins. classifyLaunch reads all four fields under the
 * object's lock, so it sees them as one snapshot.
 */
package app.install

import android.content.Intent
import android.os.Bundle

object LaunchSourceTracker {
    private var launchedFromIntent = false

    private var launchAction: String? = null

    private var launchCategories: Set<String> = setOf()

    private var launchScheme: String? = null

    @Synchronized
    fun classifyLaunch(): String {
        val fromIntent = launchedFromIntent
        val action = launchAction
        val categories = launchCategories
        val scheme = launchScheme
        if (!fromIntent) {
            return "unknown"
        }
        if (action == Intent.ACTION_MAIN && categories.contains(Intent.CATEGORY_LAUNCHER)) {
            return "launcher"
        }
        // Either signal counts as browsable. For example, ACTION_VIEW with the scheme "https" and
        // no categories gives "browser".
        val browsable = categories.contains(Intent.CATEGORY_BROWSABLE) ||
                scheme == "http" || scheme == "https"
        if (action == Intent.ACTION_VIEW && browsable) {
            return "browser"
        }
        return "other"
    }

    fun onActivityIntent(intent: Intent?, savedInstanceState: Bundle?) {
        // A non-null savedInstanceState means the activity is being recreated, so its intent is
        // not treated as a new launch.
        if (savedInstanceState != null || intent == null) {
            return
        }
        recordLaunch(intent.action, intent.categories?.map { it as String }?.toSet() ?: emptySet(), intent.data?.scheme)
    }

    fun resolveLaunch(
        deferredEvidence: TaggedSet?,
        primaryEvidence: () -> TaggedSet?,
        shouldConsumeRetry: () -> Boolean,
    ) {
        val lateLaunchClaimed = synchronized(this) { launchedFromIntent }
        if (!lateLaunchClaimed) {
            // Deferred evidence wins. Primary evidence is fetched only when shouldConsumeRetry
            // returns true. The unlocked check above is repeated inside recordLaunch, so a launch
            // recorded in between is not overwritten.
            val resolved = deferredEvidence ?: if (shouldConsumeRetry()) primaryEvidence() else null
            resolved?.let { recordLaunch(it.name, it.tags as Set<String>, it.token) }
        }
    }

    @Synchronized
    fun recordLaunch(action: String?, categories: Set<String>, scheme: String?) {
        if (launchedFromIntent) {
            return
        }
        launchedFromIntent = true
        launchAction = action
        launchCategories = categories
        // Lowercasing lets "HTTPS" match the browser check in classifyLaunch.
        launchScheme = scheme?.lowercase()
    }
}
