// Stand-in for the analytics metrics service SDK (a server-side service): it keeps the session's
// properties and events in memory and logs them; nothing is sent.
package metrics;

import android.content.Context;
import android.util.Log;

import app.analytics2.AnalyticsInstanceProvider;
import common.SessionInfoProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MetricsService {
    private static final MetricsService INSTANCE = new MetricsService();

    public static AnalyticsInstanceProvider instanceProvider = new AnalyticsInstanceProvider() {
        @Override
        public MetricsService getInstance() {
            return INSTANCE;
        }
    };

    private SessionInfoProvider sessionInfoProvider;
    private boolean running;
    private final Map<String, String> properties = new HashMap<>();
    private final List<String> events = new ArrayList<>();

    public synchronized void initialize(Context context, SessionInfoProvider sessionInfoProvider) {
        this.sessionInfoProvider = sessionInfoProvider;
    }

    public synchronized void start() {
        running = true;
        String session = sessionInfoProvider != null ? sessionInfoProvider.nextSessionParams(System.currentTimeMillis()) : "";
        Log.i("MetricsService", "session start" + session);
    }

    public synchronized void terminate() {
        running = false;
        Log.i("MetricsService", "session end, events: " + events.size());
    }

    public synchronized boolean isRunning() {
        return running;
    }

    public synchronized void setProperty(String key, String value) {
        properties.put(key, value);
    }

    public synchronized void trackEvent(String eventName, Map values, int page, double delta) {
        events.add(eventName);
    }

    public synchronized void trackPage(String pageName) {
        events.add("page:" + pageName);
    }
}
