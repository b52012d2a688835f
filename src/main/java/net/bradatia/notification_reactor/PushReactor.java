/*
 * Holds the single process-wide PushHandler and starts registration of every provider. initialize
 * should run before messages arrive, since until then the no-op default drops tokens and reports
 * messages unhandled. Providers and the messaging service reach the handler through getHandler.
 * CompositeHandler lets several handlers share this one slot.
 */
package net.bradatia.notification_reactor;

import android.content.Context;

public final class PushReactor {

    /**
     * Static and shared by every caller; starting with DEFAULT means getHandler never returns
     * null.
     */
    private static PushHandler handler = PushHandler.DEFAULT;

    static PushHandler getHandler() {
        return handler;
    }

    /**
     * Sets the handler and registers every push provider.<br />
     * A null handler keeps the current one.
     * <pre><code>
     * PushReactor.initialize(this, null);
     * </code></pre>
     */
    public static void initialize(Context appContext, PushHandler handler) {
        if (handler != null) {
            PushReactor.handler = handler;
        }
        // Registration runs on each call, so calling initialize again registers each provider
        // again and may dispatch the token once more.
        for (PushProviderType providerType : PushProviderType.values()) {
            providerType.register(appContext);
        }
    }

    public interface RawDataHolder {

        Object getRawData();
    }

    public interface TokenProvider {

        String get();

        /**
         * The service and FIREBASE subclass this anonymously, each returning a token captured in a
         * final local.
         */
        abstract class TokenProviderBase implements TokenProvider {
        }
    }

    public interface PushHandler {

        void dispatch(PushProvider provider, TokenProvider tokenProvider);

        boolean tryHandle(PushProvider provider, Context context, FirebaseMessagingServiceYCVB.FirebasePushMessage message);

        /**
         * Used until initialize sets another handler; it ignores tokens and reports every message
         * as unhandled.
         */
        PushHandler DEFAULT = new NoOpHandler();

        class NoOpHandler implements PushHandler {
            @Override
            public void dispatch(PushProvider provider, TokenProvider tokenProvider) {
                // Nothing to do!
            }

            @Override
            public boolean tryHandle(PushProvider provider, Context context, FirebaseMessagingServiceYCVB.FirebasePushMessage message) {
                return false; // Nothing to do!
            }
        }

        /**
         * Fans calls out to the handlers in the Iterable's own order; dispatch reaches every
         * handler, while tryHandle stops at the first that accepts.
         */
        class CompositeHandler implements PushHandler {

            private final Iterable<PushHandler> handlers;

            public CompositeHandler(Iterable<PushHandler> handlers) {
                this.handlers = handlers;
            }

            @Override
            public void dispatch(PushProvider provider, TokenProvider tokenProvider) {
                for (PushHandler h : handlers) {
                    h.dispatch(provider, tokenProvider);
                }
            }

            // Stops at the first handler that handles the message.
            @Override
            public boolean tryHandle(PushProvider provider, Context context, FirebaseMessagingServiceYCVB.FirebasePushMessage message) {
                for (PushHandler h : handlers) {
                    if (h.tryHandle(provider, context, message)) {
                        return true;
                    }
                }
                // Also the result when the Iterable is empty.
                return false;
            }
        }
    }
}
