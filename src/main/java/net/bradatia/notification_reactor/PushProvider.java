package net.bradatia.notification_reactor;

import android.content.Context;

/**
 * Contract for a push source that registers itself with the application Context.
 */
public interface PushProvider {

    void register(Context appContext);
}
