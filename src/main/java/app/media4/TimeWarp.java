/*
 * Maps the source span from markIn to markOut onto a playback timeline made of an optional ease-in
 * ramp, a constant-speed middle and an optional ease-out ramp. Each ramp changes speed linearly,
 * so the media it covers is its duration times the mean of its two end speeds. recalculateDuration
 * turns a speed into segment durations and media times, and solveSpeed does the reverse for a
 * wanted total duration. getMediaTime and getTimelinePosition convert positions in either
 * direction from the fields these two keep.
 */
package app.media4;

/***
 * <p>Time Warp effects a speed change of the source content.
 * The effects are controlled through the easeIn/easeOut settings for the internal
 * speed change.
 * <p>
 * Settings
 * <p>
 * {@link #getEaseInDuration()}
 * Duration of the gradual change from the ease-in speed to the normal speed.
 * <p>
 * {@link #getEaseOutDuration()}
 * Duration of the gradual change from the normal speed to the ease-out speed.
 * <p>
 * The {@link #getTotalDuration()} depends on the normalSpeed, EaseSpeeds, EaseDurations.
 * a timeWarp has a fixed start {@link #markIn} and end {@link #markOut}
 * position in the source clip. {@link #setDuration(long)} solves the normalSpeed for a
 * given duration without affecting the EaseSpeeds.
 * <p>
 * {@link #getAverageEaseInSpeed()} and {@link #getAverageEaseOutSpeed()} return the mean
 * of the normalSpeed and the respective EaseSpeed.
 */
public class TimeWarp {

    /**
     * Default length of each enabled ramp on the timeline, 1,000,000 units, in the same units as
     * markIn and markOut.
     */
    public final long timeUnit = 1000 * 1000;

    public float scale;
    public long markIn, markOut;
    public double speed;
    public boolean easeInEnabled;
    public boolean easeOutEnabled;
    public double easeInSpeed;
    public double easeOutSpeed;
    /**
     * Each segment has a timeline length (Duration) and the source span it covers (MediaTime);
     * after recalculateDuration the three media times add up to markOut - markIn.
     */
    public long easeInDuration;
    public long easeInMediaTime;
    public long easeOutDuration;
    public long easeOutMediaTime;
    public long normalDuration;
    public long normalMediaTime;

    /**
     * All speeds start at 1.0, so an enabled ramp initially covers as much media as its own
     * duration.
     */
    public TimeWarp(long markIn, long markOut, boolean easeIn, boolean easeOut) {
        easeInDuration = 0;
        easeInMediaTime = 0;
        easeOutDuration = 0;
        easeOutMediaTime = 0;
        normalDuration = 0;
        normalMediaTime = 0;
        speed = 1.0;
        easeInSpeed = 1.0;
        easeOutSpeed = 1.0;
        scale = 1.0f;
        logDebug("TimeWarp, markIn %d, markOut %d, easeIn %b, easeOut %b", markIn, markOut, easeIn, easeOut);
        this.markIn = markIn;
        this.markOut = markOut;
        easeInEnabled = easeIn;
        easeInDuration = easeIn ? timeUnit * 1 : 0;
        easeOutEnabled = easeOut;
        easeOutDuration = easeOut ? timeUnit * 1 : 0;
        recalculateDuration();
    }

    /**
     * A fresh instance is used, so no caller state changes; markIn 0, markOut 3,000,000, ease-in
     * only and speed 2 give 1,750,000.
     */
    public static long computeTimeWarpDuration(long markIn, long markOut, boolean easeIn, boolean easeOut, double speed) {
        TimeWarp tw = new TimeWarp(markIn, markOut, easeIn, easeOut);
        tw.setSpeed(speed);
        long ret = tw.getTotalDuration();
        logDebug("getTimeWarpDuration: %d", ret);
        return ret;
    }

    public static void logDebug(String fmt, Object... args) {
        // no-op
    }

    public final void recalculateDuration() {
        long mediaTime = markOut - markIn;

        logDebug(
        "calculateDuration, mediaTime %d, speed %.3f, easeIn %b, easeOut %b",
            mediaTime, speed, easeInEnabled, easeOutEnabled);

        if (easeInEnabled) {
            // Trace: mediaTime 3,000,000, speed 2, ease-in only at easeInSpeed 1 over 1,000,000.
            // The ramp covers (1 + 2) / 2 * 1,000,000 = 1,500,000, leaving 1,500,000 at speed 2,
            // so normalDuration is 750,000 and the total is 1,750,000.
            easeInMediaTime = (long)((easeInSpeed + speed) * easeInDuration / 2.0);
        } else {
            easeInMediaTime = 0;
            easeInDuration = 0;
        }
        if (easeOutEnabled) {
            easeOutMediaTime = (long)((easeOutSpeed + speed) * easeOutDuration / 2.0);
        } else {
            easeOutMediaTime = 0;
            easeOutDuration = 0;
        }

        normalMediaTime = mediaTime - easeInMediaTime - easeOutMediaTime;

        // Each ramp may cover at most half the media; beyond that, a ramp keeps its end speeds but
        // is shortened to cover exactly half. With mediaTime 2,000,000 in the trace above, the
        // ramp would need 1,500,000, so it gets 1,000,000 of media over 666,666 units, and the
        // normal part covers the other 1,000,000 in 500,000.
        if (normalMediaTime >= 0 &&
            easeInMediaTime * 2 <= mediaTime &&
            easeOutMediaTime * 2 <= mediaTime) {
            logDebug("  Normal case");
            normalDuration = (long)(normalMediaTime / speed);
        } else {
            logDebug("  Boundary case");
            if (easeInEnabled) {
                easeInMediaTime = mediaTime / 2;
                easeInDuration = (long)(easeInMediaTime * 2.0 / (easeInSpeed + speed));
            }
            if (easeOutEnabled) {
                easeOutMediaTime = mediaTime / 2;
                easeOutDuration = (long)(easeOutMediaTime * 2.0 / (easeOutSpeed + speed));
            }
            normalMediaTime = mediaTime - easeInMediaTime - easeOutMediaTime;
            // When both ramps take half, normalMediaTime is 0, or 1 for an odd span.
            if (normalMediaTime > 0) {
                normalDuration = (long)(normalMediaTime / speed);
            } else {
                normalDuration = 0;
            }
        }
        logDebug(
        "== result: easeIn duration %d, easeOut duration %d, normalSpeed duration %d",
            easeInDuration, easeOutDuration, normalDuration);
        logDebug("           total duration %d", getTotalDuration());
    }

    public final void solveSpeed(long duration) {
        long mediaTime = markOut - markIn;

        // Ramps go back to one timeUnit, so shortened ramps left by an earlier boundary case do
        // not carry over.
        easeInDuration = easeInEnabled ? timeUnit : 0;
        easeOutDuration = easeOutEnabled ? timeUnit : 0;
        logDebug(
        "calculateSpeed, mediaTime %d, duration %d, easeIn %b, easeOut %b",
            mediaTime, duration, easeInEnabled, easeOutEnabled);

        // Calculate normalSpeed duration
        normalDuration = duration - easeInDuration - easeOutDuration;
        if (normalDuration >= 0) {
            logDebug("    Normal case");
            // Solves mediaTime = easeInSpeed*in/2 + speed*in/2 + speed*normal + speed*out/2 +
            // easeOutSpeed*out/2 for speed. Trace: mediaTime 3,000,000, duration 1,750,000,
            // ease-in only at speed 1: normal is 750,000, so speed = 2,500,000 / 1,250,000 = 2.
            speed = (
                    mediaTime - (easeInSpeed * easeInDuration + easeOutSpeed * easeOutDuration) / 2.0
                    )/
                    (
                            normalDuration + (easeInDuration + easeOutDuration) / 2.0
                    )
            ;
            logDebug("== result, speed %.3f", speed);
        } else {
            logDebug("    Invalid normal speed duration %d, reset speed", normalDuration);
            speed = -1.0;
        }

        // Calculate easingIn, easingOut mediaTime
        long easeInMediaTime = easeInEnabled ? (long)((easeInSpeed + speed) * easeInDuration / 2.0) : 0;
        long easeOutMediaTime = easeOutEnabled ? (long)((easeOutSpeed + speed) * easeOutDuration / 2.0) : 0;
        if (easeInMediaTime * 2 > mediaTime) {
            logDebug("    Invalid easingIn mediaTime %d, reset speed", easeInMediaTime);
            speed = -1.0;
        } else if (easeOutMediaTime * 2 > mediaTime) {
            logDebug("    Invalid easingOut mediaTime %d, reset speed", easeOutMediaTime);
            speed = -1.0;
        }

        // Reached when the ramps exceed the duration or a check above failed; the negated test
        // also catches NaN. Each enabled ramp is then assumed to cover half the media, as in the
        // boundary case of recalculateDuration, and speed is solved from that.
        if (!(speed > 0)) {
            // Boundary case, solve quadratic equation
            double a, b, c;

            if (easeInEnabled && easeOutEnabled) {
                // EaseIn + EaseOut case
                logDebug("    Boundary case: easeIn + easeOut");
                // Derived from D = M / (easeInSpeed + s) + M / (easeOutSpeed + s): both ramps
                // cover half and nothing is left for the normal part.
                a = duration;
                b = duration * (easeInSpeed + easeOutSpeed) - 2 * mediaTime;
                c = duration * easeInSpeed * easeOutSpeed - mediaTime * (easeInSpeed + easeOutSpeed);
            } else if (easeInEnabled) {
                // EaseIn case
                logDebug("    Boundary case: easeIn + normalSpeed");
                // Derived from D = M / (easeInSpeed + s) + M / (2s): the ramp covers half and the
                // normal part covers the other half at speed s.
                a = duration * 2;
                b = duration * easeInSpeed * 2 - 3 * mediaTime;
                c = -easeInSpeed * mediaTime;
            } else if (easeOutEnabled) {
                // EaseOut case
                logDebug("    Boundary case: normalSpeed + easeOut");
                a = duration * 2;
                b = duration * easeOutSpeed * 2 - 3 * mediaTime;
                c = -easeOutSpeed * mediaTime;
            } else {
                // abnormal case
                a = 0;
                b = 0;
                c = 0;
            }
            // With no ramps, a and d are 0, which leads to the invalid branch. The root (-b + √d)
            // / (2a) is used unless it is negative.
            double d = b * b - 4 * a * c;
            if (d > 0) {
                double ds = Math.sqrt(d);
                double sp = (-b + ds) / (2 * a);
                if (sp >= 0) {
                    speed = sp;
                } else {
                    speed = (-b - ds) / (2 * a);
                }
                logDebug("== result, speed %.3f", speed);
            } else {
                logDebug("== result, invalid case");
                speed = -1.0;
            }
        }
        if (speed > 0) {
            recalculateDuration();
        } else {
            // Clearing both flags means later setSpeed or setDuration calls also run without
            // easing; the plain ratio mediaTime / duration becomes the speed.
            easeInEnabled = false;
            easeOutEnabled = false;
            speed = (double) mediaTime / duration;
            logDebug("== invalid case, just ignore easing and using speed %.3f", speed);
            recalculateDuration();
        }
    }

    public double getAverageEaseInSpeed() {
        // Mean of the ramp's two end speeds, the factor that turns the ease-in duration into media
        // time.
        return (easeInSpeed + speed) / 2;
    }

    public double getAverageEaseOutSpeed() {
        return (speed + easeOutSpeed) / 2;
    }

    public long getTotalDuration() {
        return easeInDuration + normalDuration + easeOutDuration;
    }

    public long getEaseInDuration() {
        return easeInDuration;
    }

    public long getEaseInMediaTime() {
        return easeInMediaTime;
    }

    public long getEaseOutDuration() {
        return easeOutDuration;
    }

    public long getMediaTime(long relativeTimelinePosition) {
        long ret = markIn;
        long mTime;

        if (easeInEnabled || easeOutEnabled) {
            // Segments are checked in timeline order; each later segment first adds the full media
            // time of the earlier ones.
            if (relativeTimelinePosition > easeInDuration) {
                ret += easeInMediaTime;
                if (relativeTimelinePosition <= easeInDuration + normalDuration) {
                    mTime = (long)(speed * (relativeTimelinePosition - easeInDuration));
                } else {
                    ret += normalMediaTime;
                    double remainingDuration = relativeTimelinePosition - easeInDuration - normalDuration;
                    // The ease-out ramp runs from speed toward easeOutSpeed, measured from the end
                    // of the normal part, and uses the same mean-speed rule.
                    double sp = speed + ((easeOutSpeed - speed) * remainingDuration / easeOutDuration + speed);
                    sp /= 2;
                    mTime = (long)(sp * remainingDuration);
                }
            } else {
                // The speed at t is easeInSpeed + (speed - easeInSpeed) * t / easeInDuration, and
                // the media covered is t times its mean with easeInSpeed. With easeInSpeed 1,
                // speed 2, a ramp of 1,000,000 and t 500,000, the speed is 1.5, the mean 1.25, and
                // the result is markIn + 625,000.
                double sp = easeInSpeed + ((speed - easeInSpeed) * relativeTimelinePosition / easeInDuration + easeInSpeed);
                sp /= 2;
                mTime = (long)(sp * relativeTimelinePosition);
            }
        } else {
            mTime = (long)(speed * relativeTimelinePosition);
        }
        ret += mTime;

        logDebug("getMediaTime (%d), result mediaTime %d", relativeTimelinePosition, ret);
        return ret;
    }

    public long getNormalMediaTime() {
        return normalMediaTime;
    }

    public long getTimelinePosition(long mediaTime) {
        long ret;
        long mTime = mediaTime - markIn;
        if (easeInEnabled || easeOutEnabled) {
            if (mTime > easeInMediaTime) {
                ret = easeInDuration;
                if (mTime > easeInMediaTime + normalMediaTime) {
                    ret += normalDuration;
                    // solve quadratic equation
                    double a = (easeOutSpeed - speed) / easeOutDuration / 2;
                    double b = speed;
                    double c = -(mTime - easeInMediaTime - normalMediaTime);
                    double v = b * b - 4 * a * c;
                    if (a == 0) {
                        ret += (long)(-c / b);
                    } else if (v > 0) {
                        double ds = Math.sqrt(v);
                        double period = (-b + ds) / (2 * a);
                        if (period >= 0) {
                            ret += (long)period;
                        } else {
                            ret += (long)((-b - ds) / (2 * a));
                        }
                    } else {
                        logDebug("getRelativeTimelinePosition, invalid case");
                        ret += easeOutDuration;
                    }
                } else {
                    ret += (long)((mTime - easeInMediaTime) / speed);
                }
            } else {
                // solve quadratic equation
                double a = (speed - easeInSpeed) / easeInDuration / 2;
                double b = easeInSpeed;
                double c = -mTime;
                double v = b * b - 4 * a * c;
                if (a == 0) {
                    ret = (long)(-c / b);
                } else if (v > 0) {
                    double ds = Math.sqrt(v);
                    double period = (-b + ds) / (2 * a);
                    if (period >= 0) {
                        ret = (long)period;
                    } else {
                        ret = (long)((-b - ds) / (2 * a));
                    }
                } else {
                    logDebug("getRelativeTimelinePosition, invalid case");
                    ret = 0;
                }
            }
        } else {
            // Without ramps the position is mTime / speed, the inverse of the plain case in
            // getMediaTime.
            ret = (long)(mTime / speed);
        }
        logDebug("getRelativeTimelinePosition (%d), result timelinePosition %d", mediaTime, ret);
        return ret;
    }

    public double getSpeed() {
        return speed;
    }

    public void setDuration(long currentDuration) {
        logDebug("setDuration %d", currentDuration);
        solveSpeed(currentDuration);
    }

    public void setSpeed(double speed) {
        logDebug("setSpeed %.3f", speed);
        this.speed = speed;
        // Ramps are reset to one timeUnit before recomputing, so ramps shortened by an earlier
        // boundary case are restored.
        easeInDuration = easeInEnabled ? timeUnit : 0;
        easeOutDuration = easeOutEnabled ? timeUnit : 0;
        recalculateDuration();
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * The cut's audio level; it is kept as the warp's scale.
     */
    public void setVolume(float volume) {
        this.scale = volume;
    }

    /**
     * The playback speed; two warps with the same value play their media alike.
     */
    public double getValue() {
        return speed;
    }

    /**
     * The speed ratio the decoder is set up with.
     */
    public double getMode() {
        return speed;
    }
}
