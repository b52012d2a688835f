/*
 * Lays out a MovieEditor timeline whose track 0 holds video clips and track 1 holds title clips.
 * resolveTransitions settles transitions around color-pattern clips, and layoutTitles pins the
 * outro and credits to the video end. The trim helpers cut units on tracks 2 and 4 past the main
 * tracks. chainUnits is the shared step that sets begin and end times back to back, and each loop
 * that removes clips walks backwards or re-reads the same index.
 */
package app.layer;

import com.renvivel.ycvbeauty.movie.gson.TimelineClip;
import com.renvivel.ycvbeauty.movie.gson.TimelineTitleClip;
import com.renvivel.ycvbeauty.movie.gson.TimelineUnit;
import com.renvivel.ycvbeauty.movie.gson.TimelineVideoClip;

public abstract class TimelineLayout {

    /**
     * Starts at the last video clip, which never keeps a post transition. A color-pattern
     * transition clip may sit only last, where it borrows the previous clip's post transition or
     * is removed, or first; any other position throws.
     */
    public static void resolveTransitions(MovieEditor movie) {
        int size = movie.getClipCountOnTrack(0);
        if (size == 0) {
            return;
        }
        int lastIndex = size - 1;
        TimelineUnit unit = movie.getClip(0, lastIndex);
        TimelineVideoClip current = (TimelineVideoClip) unit.getTimelineClip();
        current.setPostTransition(null);
        TimelineVideoClip post;
        // walks the video track backwards; post is the clip before current
        for (int i = lastIndex; i >= 0 && unit != null && current != null; i--, current = post) {
            if (i > 0) {
                unit = movie.getClip(0, i - 1);
                post = (TimelineVideoClip) unit.getTimelineClip();
            } else {
                unit = null;
                post = null;
            }
            if (current.isColorPattern() && current.isColorPatternForTransition()) {
                if (i == lastIndex) {
                    if (post != null && post.getPostTransition() != null) {
                        Transition copy = post.getPostTransition().copy();
                        current.setPreTransition(copy);
                        // The color clip lasts half the transition, so the default 4,000,000 us
                        // gives an out time of 2,000,000 us.
                        current.setOutTimeUs(copy.getDurationUs() / 2);
                    } else {
                        movie.removeClipAt(0, i);
                    }
                } else if (i != 0) {
                    throw new IllegalStateException("Color clip is in wrong position: " + i);
                } else if (current.getPostTransition() == null) {
                    movie.removeClipAt(0, i);
                }
            } else if (post != null && post.getPostTransition() != null) {
                // A first clip that is a color transition clip takes a copy of the second clip's
                // pre transition as its post transition, or none if there is none.
                if (i == 1 && post.isColorPattern() && post.isColorPatternForTransition()) {
                    Transition tran = current.getPreTransition();
                    if (tran == null) {
                        post.setPostTransition(null);
                    } else {
                        post.setPostTransition(tran.copy());
                        post.setOutTimeUs(tran.getDurationUs() / 2);
                    }
                }
            } else {
                // Reached when there is no preceding clip or it has no post transition, so current
                // cannot keep a pre transition.
                current.setPreTransition(null);
            }
        }
        chainUnits(movie, 0, 0);
    }

    /**
     * The intro counts only as the first title. Among several outro or credits titles, the
     * backward scan keeps the one with the lowest index.
     */
    public static void layoutTitles(MovieEditor movie) {
        chainUnits(movie, 0, 0);
        long videoDuration = movie.getTrackDuration(0);
        int size = movie.getClipCountOnTrack(1);
        TimelineUnit intro = null;
        TimelineUnit firstUnit = movie.getClip(1, 0);
        if (firstUnit != null) {
            if (((TimelineTitleClip) firstUnit.getTimelineClip()).isIntro()) {
                intro = firstUnit;
            }
        }
        TimelineUnit outro = null;
        TimelineUnit credits = null;
        for (int i = size - 1; i >= 0; i--) {
            TimelineUnit unit = movie.getClip(1, i);
            TimelineTitleClip title = (TimelineTitleClip) unit.getTimelineClip();
            if (title.isOutro()) {
                outro = unit;
            } else if (title.isCredits()) {
                credits = unit;
            }
        }
        // credits end the video, the outro sits right before them
        if (credits != null) {
            // Example: with 60,000,000 us of video, 5,000,000 us credits span 55,000,000 to
            // 60,000,000, and a 3,000,000 us outro spans 52,000,000 to 55,000,000.
            credits.setBeginUs(videoDuration - credits.getTimelineClip().getClipDuration());
            credits.setEndUs(videoDuration);
            if (outro != null) {
                outro.setBeginUs(credits.getBeginUs() - outro.getTimelineClip().getClipDuration());
                outro.setEndUs(credits.getBeginUs());
            }
        } else if (outro != null) {
            outro.setBeginUs(videoDuration - outro.getTimelineClip().getClipDuration());
            outro.setEndUs(videoDuration);
        }
        // Walks backwards so removals do not shift indexes still to visit. Default titles starting
        // at or after the video end, or overlapping intro, outro or credits, are removed; titles
        // running past the end are cut to it.
        for (int i2 = size - 1; i2 >= 0; i2--) {
            TimelineUnit unit2 = movie.getClip(1, i2);
            TimelineTitleClip title2 = (TimelineTitleClip) unit2.getTimelineClip();
            if (title2.isDefault()) {
                if (unit2.getBeginUs() >= videoDuration) {
                    movie.removeClipAt(1, i2);
                } else if (overlaps(intro, unit2) || overlaps(outro, unit2) || overlaps(credits, unit2)) {
                    movie.removeClipAt(1, i2);
                } else if (unit2.getEndUs() > videoDuration) {
                    unit2.setEndUs(videoDuration);
                    title2.setOutTimeUs(unit2.getTLDurationUs());
                }
            }
        }
    }

    /**
     * Durations of 3 s and 2 s from 0 give spans of 0 to 3 s and 3 to 5 s.
     */
    public static void chainUnits(MovieEditor movie, int track, long startUs) {
        int size = movie.getClipCountOnTrack(track);
        long startUs2 = startUs;
        for (int i = 0; i < size; i++) {
            TimelineUnit unit = movie.getClip(track, i);
            TimelineClip timelineClip = unit.getTimelineClip();
            unit.setBeginUs(startUs2);
            unit.setEndUs(timelineClip.getClipDuration() + startUs2);
            startUs2 = unit.getEndUs();
        }
    }

    public static void trimAuxTracks(MovieEditor movie) {
        trimTrackOverlaps(movie, 2, new int[]{0, 1});
        trimTrackOverlaps(movie, 4, new int[]{0, 1});
    }

    /**
     * Clears from the longest main track's end to the track's own end, and does nothing when the
     * track is shorter.
     */
    public static void trimTrackOverlaps(MovieEditor movie, int track, int[] mainTracks) {
        long mainDur = 0;
        for (int t : mainTracks) {
            mainDur = Math.max(mainDur, movie.getTrackDuration(t));
        }
        clipUnitsToRange(movie, track, mainDur, movie.getTrackDuration(track));
    }

    /**
     * Units wholly inside the span are removed, a unit starting before it keeps only its part
     * before beginUs, and a unit ending after it is moved to start at endUs.
     */
    public static void clipUnitsToRange(MovieEditor movie, int track, long beginUs, long endUs) {
        if (beginUs > endUs) {
            return;
        }
        int size = movie.getClipCountOnTrack(track);
        int clipBegin = -1;
        int numClip = 0;
        int count = 0;
        // find the first unit touching the range and how many units lie in it
        for (int i = 0; i < size && count == 0; i++) {
            TimelineUnit unit = movie.getClip(track, i);
            long u1 = unit.getBeginUs();
            long u2 = unit.getEndUs();
            if (clipBegin < 0) {
                // A first unit contains the span, starts inside it, or starts before it and ends
                // inside it.
                if ((u1 <= beginUs && endUs <= u2)
                        || (beginUs <= u1 && u1 < endUs || u1 < beginUs && beginUs < u2 && u2 < endUs)) {
                    clipBegin = i;
                    numClip = 1;
                }
                // count is set only while searching, so the scan stops at that step if the unit
                // reaches endUs; otherwise every later unit starting before endUs is counted.
                count = endUs <= u2 ? 1 : 0;
            } else if (u1 < endUs) {
                numClip++;
            }
        }
        for (int i2 = 0; i2 < numClip; i2++) {
            // clipBegin advances only past a kept unit, because a removal moves the next unit into
            // that index.
            TimelineUnit unit2 = movie.getClip(track, clipBegin);
            long u12 = unit2.getBeginUs();
            long u22 = unit2.getEndUs();
            if (u12 < beginUs) {
                unit2.setEndUs(beginUs);
                clipBegin++;
                if (track != 1) {
                    TimelineClip timeClip = unit2.getTimelineClip();
                    timeClip.setOutTimeUs(timeClip.getInTimeUs() + unit2.getTLDurationUs());
                }
            } else if (endUs < u22) {
                unit2.setBeginUs(endUs);
                if (track != 1) {
                    TimelineClip timeClip2 = unit2.getTimelineClip();
                    // Example: a unit at 10 to 20 s with in time 0, cut at 14 s, gets in time 4 s
                    // and out time 10 s.
                    long inTimeUs = (timeClip2.getInTimeUs() + endUs) - u12;
                    timeClip2.setInTimeUs(inTimeUs);
                    timeClip2.setOutTimeUs(unit2.getTLDurationUs() + inTimeUs);
                }
            } else {
                movie.removeClipAt(track, clipBegin);
            }
        }
    }

    /**
     * Returns true only when an end of with lies strictly inside what, so a covering or identical
     * span gives false.
     */
    public static boolean overlaps(TimelineUnit what, TimelineUnit with) {
        if (what == null) {
            return false;
        }
        long begin = what.getBeginUs();
        long end = what.getEndUs();
        long bw = with.getBeginUs();
        long ew = with.getEndUs();
        if ((begin < bw && bw < end) || (begin < ew && ew < end)) {
            return true;
        }
        return false;
    }

    /**
     * Both tracks are copied to arrays before clearing and are reinserted in order.
     */
    public static void swapTracks(MovieEditor movie) {
        int count1 = movie.getClipCountOnTrack(1);
        int count3 = movie.getClipCountOnTrack(3);
        TimelineUnit[] units1 = new TimelineUnit[count1];
        TimelineUnit[] units3 = new TimelineUnit[count3];
        for (int i = 0; i < count1; i++) {
            units1[i] = movie.getClip(1, i);
        }
        for (int i2 = 0; i2 < count3; i2++) {
            units3[i2] = movie.getClip(3, i2);
        }
        movie.clearTrack(1);
        movie.clearTrack(3);
        for (int i3 = 0; i3 < count1; i3++) {
            movie.insertClip(3, i3, units1[i3]);
        }
        for (int i4 = 0; i4 < count3; i4++) {
            movie.insertClip(1, i4, units3[i4]);
        }
    }
}
