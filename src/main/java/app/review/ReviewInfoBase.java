package app.review;

import android.app.PendingIntent;

/**
 * What a review flow hands back: the intent that shows the review, and whether showing it is a
 * no-op.
 */
public abstract class ReviewInfoBase {
  public abstract PendingIntent getPendingIntent();

  public abstract boolean isNoOp();
}
