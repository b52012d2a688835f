/*
 * Builds the session query-string fragment for each analytics report and records when the user was
 * last seen in the "UMAExtraData" preferences. nextSessionParams fixes the session id from the
 * first call's time in seconds, increments an index on each call, prepends new-user or
 * active-period flags computed against the stored last-seen time, and then stores now as the new
 * last-seen time.
 */
package app.analytics2;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import common.Errors;
import common.SessionInfoProvider;
import app.log.Logger;
import app.log.PreferencesWrapper;

import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLEncoder;

public final class SessionTracker implements SessionInfoProvider {
	public long sessionId;
	public int sessionIndex;
	public final String vendorInfo;

	public SessionTracker(Context context, String vendorInfo) {
		this.sessionId = -1L;
		this.sessionIndex = -1;

		try {
			// Null or empty vendor info yields an empty fragment; otherwise it is URL-encoded as
			// UTF-8, which every Java platform supports.
			vendorInfo = !TextUtils.isEmpty(vendorInfo) ? "&vendor_info=" + URLEncoder.encode(vendorInfo, "UTF-8") : "";
			this.vendorInfo = vendorInfo;
		} catch (UnsupportedEncodingException e) {
			throw Errors.propagate(e);
		}
	}

	public String nextSessionParams(long now) {
		String sessionParam;
		try {
			// A negative id means no session yet; e.g. now = 12345678 ms gives id 12345. The index
			// starts at -1, so the first call reports 0.
			if (this.sessionId < 0L) {
				this.sessionId = now / 1000L;
			}

			++this.sessionIndex;
			sessionParam = "&session_id=" + this.sessionId;
			String indexParam = "&session_id_idx=" + this.sessionIndex;
			String result = this.buildQueryParam(now) + sessionParam + indexParam;
			return result;
		} finally {
			// In finally so the time is stored even if building the string throws; it runs only
			// after buildQueryParam has read the previous value.
			this.saveLastSeen(now);
		}

	}

	public String getSessionId() {
		return "" + this.sessionId;
	}

	public String getSessionIndex() {
		return "" + this.sessionIndex;
	}

	public String getSessionParams() {
		return "&session_id=" + this.sessionId + "&session_id_idx=" + this.sessionIndex;
	}

	public String getVendorInfo() {
		return this.vendorInfo;
	}

	public final String buildQueryParam(long now) {
		if (this.isNewUser()) {
			// A user with no stored time gets every period bit set.
			return "&new_user=1&qmwd_active_user=" + PeriodUtils.ALL_MASK;
		} else {
			long seen = this.getLastSeenMs();
			// A clock moved back would make getPeriods throw, so the active-period flag is left
			// out instead.
			if (now < seen) {
				Logger.log("UMAExtraData", "The seen time is in the future. System clock has been adjusted to past?");
				return "";
			} else {
				return "&qmwd_active_user=" + PeriodUtils.getPeriodMask(now, seen);
			}
		}
	}

	public final boolean isNewUser() {
		return !this.getPrefs().contains("LAST_SEEN_EPOCH_MS");
	}

	public final long getLastSeenMs() {
		return this.getPrefs().getLong("LAST_SEEN_EPOCH_MS", Long.MIN_VALUE);
	}

	public final void saveLastSeen(long now) {
		this.getPrefs().edit().putLong("LAST_SEEN_EPOCH_MS", now).apply();
	}

	public final SharedPreferences getPrefs() {
		return new PreferencesWrapper("UMAExtraData", 0);
	}

	/**
	 * Without an AudioEditor instance nothing is added; any failure while setting the request
	 * property is logged, not thrown.
	 */
	public void applyExtraData(String key, URLConnection connection) {
		AudioEditor editor = AudioEditor.getInstance();
		if (editor == null) {
			return;
		}

		try {
			connection.setRequestProperty("", editor.getExtraData(key));
		} catch (Throwable e) {
			Logger.exception("UMAExtraData", "", e);
		}

	}
}
