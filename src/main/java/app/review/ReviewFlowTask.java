/*
 * Task body that calls r on the cast result of manager.session.e() with the app's package name, a
 * request from ReviewRequestFactory and an InstallCallback that completes taskSource from the
 * reply.
 */
package app.review;

import android.os.RemoteException;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class ReviewFlowTask extends O6.j_2 {
    public final ReviewManager manager;
    public final TaskCompletionSource taskSource;

    public ReviewFlowTask(final ReviewManager manger, final TaskCompletionSource task_source_handler, final TaskCompletionSource task_source) {
        super(task_source_handler);
        this.manager = manger;
        this.taskSource = task_source;
    }

    @Override
    public final void a() {
        // manager.session must be non-null here, since it is read without a check; a
        // RemoteException is logged and fails taskSource with a wrapping RuntimeException.
        try {
            ((O6.f_2) this.manager.session.e()).r(ReviewManager.getPackageName(this.manager), ReviewRequestFactory.create(), new InstallCallback(manager, this.taskSource, ReviewManager.getPackageName(this.manager)));
        } catch (RemoteException e) {
            ReviewManager.getLogger().warn(e, "error requesting in-app review for %s", ReviewManager.getPackageName(this.manager));
            this.taskSource.trySetException(new RuntimeException(e));
        }
    }
}
