/*
 * Receives Firebase Cloud Messaging callbacks and forwards them to the handler currently held by
 * PushReactor, always tagged with PushProviderType.FIREBASE. Incoming messages are wrapped in
 * FirebasePushMessage and offered through tryHandle, whose boolean result is ignored here. New
 * registration tokens go through dispatch inside a TokenProvider that simply returns the captured
 * string. FirebasePushMessage reads its fields from the message's data map by fixed keys.
 */
package net.bradatia.notification_reactor;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FirebaseMessagingServiceYCVB extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The wrapper is built before logging so the handler receives the same object that exposes
        // the typed getters.
        FirebasePushMessage message = new FirebasePushMessage(remoteMessage);
        Log.d("FirebaseMsgService", "onMessageReceived: " + remoteMessage.getData()); // For Debug
        PushReactor.getHandler().tryHandle(PushProviderType.FIREBASE, this, message);
    }

    @Override
    public void onNewToken(final String token) {
        Log.d("FirebaseMsgService", "onNewToken: " + token); // For Debug
        // The token is final so the anonymous provider can capture it and return it whenever the
        // handler calls get, possibly later.
        PushReactor.getHandler().dispatch(PushProviderType.FIREBASE, new PushReactor.TokenProvider.TokenProviderBase() {
            @Override
            public String get() {
                return token;
            }
        });
    }

    public static class FirebasePushMessage extends PushMessage {

        private final RemoteMessage message;

        FirebasePushMessage(RemoteMessage message) {
            this.message = message;
        }

        /**
         * Because hasPayload is true for any non-null message, the default is returned only when
         * no RemoteMessage was given.
         */
        private String getDataValue(String key, String defaultValue) {
            return hasPayload() ? message.getData().get(key) : defaultValue;
        }

        private boolean hasPayload() {
            if (message == null) {
                return false;
            }
            message.getData();
            return true;
        }

        @Override
        public Object getRawData() {
            return message;
        }

        @Override
        public String getBody() {
            return getDataValue("Msg", "");
        }

        @Override
        public String getId() {
            // With no RemoteMessage this returns the empty string instead of calling into the
            // message.
            return message != null ? message.i() : "";
        }

        @Override
        public String getIid() {
            return getDataValue("iid", "");
        }

        @Override
        public String getNid() {
            return getDataValue("Nid", "");
        }

        @Override
        public String getTickerText() {
            return getDataValue("TickerText", "");
        }

        @Override
        public String getTitle() {
            return getDataValue("Title", "");
        }

        public Map<String, String> getData() {
            return message.getData();
        }

        public Uri getLink() {
            String link = getDataValue("Link", "");
            // An empty link gives null rather than an empty Uri, so callers must check for null.
            return !TextUtils.isEmpty(link) ? Uri.parse(link) : null;
        }

        public boolean isSilent() {
            try {
                // parseBoolean yields true only for "true" in any letter case; any other value
                // counts as not silent.
                return Boolean.parseBoolean(getDataValue("IsSilent", "false"));
            } catch (Throwable ignored) {
            }
            return false;
        }
    }
}
