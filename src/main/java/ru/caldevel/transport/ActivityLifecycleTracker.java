/*
 * Keeps BM_App.currentActivity on the last resumed activity. Only resume and destroy act; the
 * other callbacks are empty.
 */
package ru.caldevel.transport;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Отслеживание активностей: BM_App.currentActivity указывает на активность на переднем плане,
 * чтобы истечение и продление сессии находили экран.
 */
final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

	@Override
	public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public final void onActivityStarted(Activity activity) {
	}

	@Override
	public final void onActivityResumed(Activity activity) {
		// Активность вышла на передний план
		BM_App.currentActivity = activity;
	}

	@Override
	public final void onActivityPaused(Activity activity) {
	}

	@Override
	public final void onActivityStopped(Activity activity) {
	}

	@Override
	public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public final void onActivityDestroyed(Activity activity) {
		// Уничтоженную активность больше не используем
		if (BM_App.currentActivity == activity)
			BM_App.currentActivity = null;
	}
}
