/*
 * Base for review reply callbacks, holding the manager, listener and task source that subclasses
 * share. Subclasses call super.f first, which passes the task source to the session only when one
 * exists, then calls listener.d.
 */
package app.review;

import O6.g_2;
import O6.i_2;

import android.os.Bundle;

import com.google.android.gms.tasks.TaskCompletionSource;

public abstract class ReviewCallback extends g_2 {
  public final ReviewManager manager;
  public final i_2 listener;
  public final TaskCompletionSource taskSource;

  public ReviewCallback(final ReviewManager manager, final i_2 listener, final TaskCompletionSource taskSource) {
    this.manager = manager;
    this.listener = listener;
    this.taskSource = taskSource;
  }

  @Override
  public void f(Bundle result) {
    if (manager.session != null) {
      manager.session.r(taskSource);
    }

    listener.d("onGetLaunchReviewFlowInfo");
  }
}
