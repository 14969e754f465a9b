/*
 * Keeps PlayerPlugin's background flag in step with the one activity the plugin holds: resuming it
 * clears the flag and stopping it sets it. Callbacks for other activities, and the other lifecycle
 * callbacks, do nothing.
 */
package app.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Activity 生命周期回调：插件所在的 Activity 回到前台或停止时更新 PlayerPlugin 的后台状态
 */
public final class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
	public final PlayerPlugin plugin;

	public LifecycleCallbacks(PlayerPlugin plugin) {
		this.plugin = plugin;
	}

	@Override
	public void onActivityResumed(Activity activity) {
		// Compared by identity; while plugin.activity is null no activity matches.
		if (activity == plugin.activity) {
			PlayerPlugin.setAppBackground(false);
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		// Stop rather than pause marks background, so a paused but still visible activity counts
		// as foreground.
		if (activity == plugin.activity) {
			PlayerPlugin.setAppBackground(true);
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
