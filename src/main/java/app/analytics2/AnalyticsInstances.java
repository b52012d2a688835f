/*
 * Static access point that looks up the MetricsService through MetricsService.instanceProvider on
 * every call.
 */
package app.analytics2;

import metrics.MetricsService;

public abstract class AnalyticsInstances {
	public static MetricsService getInstance() {
		return MetricsService.instanceProvider.getInstance();
	}
}
