/*
 * Abstract supplier of a MetricsService; subclasses decide which instance getInstance returns.
 */
package app.analytics2;

import metrics.MetricsService;

public abstract class AnalyticsInstanceProvider {
	public abstract MetricsService getInstance();
}
