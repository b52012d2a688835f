/*
 * Immutable analytics settings copied field by field from a mutable Builder, whose defaults apply
 * to anything left unset; only userId has a fluent setter, and the other builder fields are
 * assigned directly.
 */
package app.analytics2;

public final class AnalyticsConfig {
	public final String baseUrl;
	public final String channel;
	public final String userId;
	public final boolean reportEnabled;
	public final int reportInterval;

	/**
	 * Copies the builder's current values, so later changes to the builder do not reach this
	 * config.
	 */
	public AnalyticsConfig(AnalyticsConfig.Builder builder) {
		this.baseUrl = builder.baseUrl;
		this.channel = builder.channel;
		this.userId = builder.userId;
		this.reportEnabled = builder.reportEnabled;
		this.reportInterval = builder.reportInterval;
	}

	public static class Builder {
		public String baseUrl = "http://undefined";
		public String channel = "undefined";
		public String userId = null;
		public boolean reportEnabled = true;
		public int reportInterval = -1;

		public AnalyticsConfig build() {
			return new AnalyticsConfig(this);
		}

		public Builder setUserId(String userId) {
			this.userId = userId;
			return this;
		}
	}
}
