// Stand-in for the platform's advertising-id service (Google Play services), which this host lacks.
// The id is one random UUID per install, kept in the app's preferences; the "limit ad tracking" choice
// is read from the device's secure setting limit_ad_tracking, and a limited device reports the zero id.
package ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

public final class AdvertisingInfoProvider {
    private static final String PREFS = "advertising_info";
    private static final String KEY_ID = "advertising_id";
    private static final String ZERO_ID = "00000000-0000-0000-0000-000000000000";

    private AdvertisingInfoProvider() {
    }

    public static Info getInfo(Context context) {
        boolean limited = Settings.Secure.getInt(context.getContentResolver(), "limit_ad_tracking", 0) != 0;
        if (limited) {
            return new Info(ZERO_ID, true);
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_ID, id).apply();
        }
        return new Info(id, false);
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
