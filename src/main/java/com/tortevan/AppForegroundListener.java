/*
 * Lifecycle listener registered by App. Each time the app enters the foreground it deletes the
 * profile's alerts on the alerts service, throwing if no uuid exists. Background transitions are
 * only logged.
 */
package com.tortevan;

import android.util.Log;

import com.tortevan.download.AppLifecycle;
import com.tortevan.store.ProfileStore;

public final class AppForegroundListener implements AppLifecycle.LifecycleCallbacks {
	AppForegroundListener() {}

	@Override
	public void onAppForeground() {
		Log.d(App.Companion.getTag(), "App is foreground");
		String uuid = ProfileStore.Companion.getUuid();
		if (uuid == null) {
			throw new NullPointerException();
		}
		AlertRepository.INSTANCE.deleteAlerts(uuid);
	}
	
	@Override
	public void onAppBackground() {
		Log.d(App.Companion.getTag(), "App is background");
	}
}
