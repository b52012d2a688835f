/*
 * Completes the review task from the install reply: after the shared handling in ReviewCallback.f,
 * it wraps the bundle's confirmation intent and no-op flag in a ReviewInfo.
 */
package app.review;

import O6.i_2;

import android.app.PendingIntent;
import android.os.Bundle;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class InstallCallback extends ReviewCallback {
    public final String requestCode;
    public InstallCallback(final ReviewManager manger, final TaskCompletionSource taskSource, final String request_code) {
        super(manger, new i_2("OnRequestInstallCallback"), taskSource);
        this.requestCode = request_code;
    }
    @Override
    public final void f(Bundle bundle) {
        super.f(bundle);
        PendingIntent pending_intent = (PendingIntent) bundle.get("confirmation_intent");
        boolean is_review_no_op = bundle.getBoolean("is_review_no_op");
        // trySetResult ignores a task already completed; a missing intent makes ReviewInfo throw
        // before this.
        taskSource.trySetResult(new ReviewInfo(pending_intent, is_review_no_op));
    }
}
