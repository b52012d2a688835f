package net.bradatia.notification_reactor;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

/**
 * Enumerates the available push providers, each able to start its own registration. FIREBASE asks
 * Firebase for the instance id asynchronously and, on success, dispatches the token to
 * PushReactor's current handler, the same route onNewToken uses for refreshed tokens.
 */
public enum PushProviderType implements PushProvider {

    FIREBASE() {
        @Override
        public void register(final Context appContext) {
            // Only a success listener is attached, so a failed lookup dispatches nothing; the
            // handler read inside onSuccess is the one current when the task completes, not when
            // register ran.
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult result) {
                    final String token = result.getToken();
                    Log.d("PfPushProviders", "onSuccess: " + token);
                    PushReactor.getHandler().dispatch(PushProviderType.FIREBASE, new PushReactor.TokenProvider.TokenProviderBase() {
                        @Override public String get() {
                            return token;
                        }
                    });
                }
            });

        }
    };
}
