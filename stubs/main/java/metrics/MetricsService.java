// Stand-in for the analytics metrics service SDK (a server-side service): it keeps the session's
// properties and events in memory and logs them; nothing is sent. Its id comes through AnalyticsIdHolder's listener.
package metrics;

import android.content.Context;
import android.util.Log;

import app.analytics2.AnalyticsInstanceProvider;
import app.analytics2.AnalyticsIdHolder;
import common.SessionInfoProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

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
    private String id;
    private final Map<String, String> properties = new HashMap<>();
    private final List<String> events = new ArrayList<>();

    public synchronized void initialize(Context context, SessionInfoProvider sessionInfoProvider) {
        this.sessionInfoProvider = sessionInfoProvider;
    }

    public synchronized void start() {
        running = true;
        // The id the listener keeps, or, when it has none, a new one handed to it.
        AnalyticsIdHolder.IdListener ids = AnalyticsIdHolder.getIdListener();
        if (ids != null) {
            id = ids.get();
            if (id.isEmpty()) {
                id = UUID.randomUUID().toString();
                ids.set(id);
            }
        }
        String session = sessionInfoProvider != null ? sessionInfoProvider.nextSessionParams(System.currentTimeMillis()) : "";
        Log.i("MetricsService", "session start, id " + id + session);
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
