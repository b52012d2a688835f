/*
 * Immutable value pairing the review flow's pending intent with a no-op flag; the constructor
 * rejects a null intent, so equals, hashCode and toString can call into it.
 */
package app.review;

import android.app.PendingIntent;

public final class ReviewInfo extends ReviewInfoBase {
  public final PendingIntent pendingIntent;
  public final boolean noOp;

  public ReviewInfo(PendingIntent pendingIntent, boolean noOp) {
    if (pendingIntent == null) {
      throw new NullPointerException("Null pendingIntent");
    } else {
      this.pendingIntent = pendingIntent;
      this.noOp = noOp;
    }
  }

  @Override
  public final PendingIntent getPendingIntent() {
    return this.pendingIntent;
  }

  @Override
  public final boolean isNoOp() {
    return this.noOp;
  }

  public final boolean equals(Object o) {
    if (o == this) {
      return true;
    } else {
      // Equality covers any ReviewInfoBase, read through its getters, not only this class.
      if (o instanceof ReviewInfoBase) {
        ReviewInfoBase reviewInfo = (ReviewInfoBase) o;
        if (pendingIntent.equals(reviewInfo.getPendingIntent()) && noOp == reviewInfo.isNoOp()) {
          return true;
        }
      }
      return false;
    }
  }

  public final int hashCode() {
    // The flag adds 1231 when true and 1237 when false, the same values as Boolean.hashCode.
    return (pendingIntent.hashCode() ^ 1000003) * 1000003 ^ (true != noOp ? 1237 : 1231);
  }

  public final String toString() {
    return "ReviewInfo{pendingIntent=" + pendingIntent.toString() + ", isNoOp=" + noOp + "}";
  }
}
