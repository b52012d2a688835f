/*
 * Forwards every Analytics call unchanged to whatever getDelegate returns, so a subclass only has
 * to supply that one object. DelegatingAnalytics stores a fixed delegate in a field but still
 * leaves getDelegate abstract.
 */
package app.analytics2;

import java.util.Map;

public abstract class AbstractAnalytics implements Analytics {
	/**
	 * Called afresh on every forwarded call, so an implementation may return a different object
	 * each time.
	 */
	public abstract Analytics getDelegate();

	public void start() {
		this.getDelegate().start();
	}

	public void terminate() {
		this.getDelegate().terminate();
	}

	public void setProperty(String key, String value) {
		this.getDelegate().setProperty(key, value);
	}

	public void trackEvent(String eventName, Map values, int page, double delta) {
		this.getDelegate().trackEvent(eventName, values, page, delta);
	}

	public void trackPage(String pageName) {
		this.getDelegate().trackPage(pageName);
	}

	public abstract static class DelegatingAnalytics extends AbstractAnalytics {
		public final Analytics delegate;

		public DelegatingAnalytics(Analytics delegate) {
			this.delegate = delegate;
		}
	}
}
