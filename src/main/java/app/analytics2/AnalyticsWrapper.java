/*
 * Adapts the Analytics interface to the shared MetricsService: the constructor initializes that
 * service with the application context and the session provider, and every later method looks the
 * service up again and forwards the call to it.
 */
package app.analytics2;

import android.content.Context;

import common.SessionInfoProvider;

import java.util.Map;

public class AnalyticsWrapper implements Analytics {
	public AnalyticsWrapper(Context context, SessionInfoProvider sessionProvider) {
		// Passes the application context rather than the given one, so the service keeps no
		// reference to the caller's own context.
		AnalyticsInstances.getInstance().initialize(context.getApplicationContext(), sessionProvider);
	}

	public void start() {
		AnalyticsInstances.getInstance().start();
	}

	public void terminate() {
		AnalyticsInstances.getInstance().terminate();
	}

	public void setProperty(String key, String value) {
		AnalyticsInstances.getInstance().setProperty(key, value);
	}

	public void trackEvent(String eventName, Map values, int page, double delta) {
		AnalyticsInstances.getInstance().trackEvent(eventName, values, page, delta);
	}

	public void trackPage(String pageName) {
		AnalyticsInstances.getInstance().trackPage(pageName);
	}
}
