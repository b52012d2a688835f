package app.analytics2;

import java.util.Map;

public interface Analytics {
	Analytics NO_OP = new NoOpAnalytics();
	Analytics TERMINATED = new AbstractAnalytics() {
		public Analytics getDelegate() {
			if (FaceConfig.terminated) {
				throw new IllegalStateException("Already terminated! onTerminate() was called.");
			} else {
				return Analytics.NO_OP;
			}
		}
	};

	void start();

	void terminate();

	void setProperty(String key, String value);

	void trackEvent(String eventName, Map values, int page, double delta);

	void trackPage(String pageName);

	class NoOpAnalytics implements Analytics {
		public void start() {
		}

		public void terminate() {
		}

		public void setProperty(String key, String value) {
		}

		public void trackEvent(String eventName, Map values, int page, double delta) {
		}

		public void trackPage(String pageName) {
		}
	}
}
