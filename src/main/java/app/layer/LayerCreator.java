/*
 * Turns timeline tracks into render Layers. buildTrack chooses either a single-track layout or a
 * two-track layout with transitions, and passes every unit of the track through a ClipBuilder
 * subclass. The subclasses handle video, overlay (title, particle, PiP) and audio clips, and each
 * one turns a unit into a Cut, which time shifts may split into child cuts. For video and picture
 * media, the creator also fills instance maps, keyed by source clip, with the effects attached to
 * the finished cuts. Each builder keeps a path-keyed asset map, so units that share a source path
 * within one builder reuse one MediaAsset.
 */
package app.layer;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import com.renvivel.ycvbeauty.movie.gson.ColorPatternEffect;
import com.renvivel.ycvbeauty.movie.gson.ROIEffect;
import com.renvivel.ycvbeauty.movie.gson.TimeShift;
import com.renvivel.ycvbeauty.movie.gson.TimelineAudioClip;
import com.renvivel.ycvbeauty.movie.gson.TimelineClip;
import com.renvivel.ycvbeauty.movie.gson.TimelineParticleClip;
import com.renvivel.ycvbeauty.movie.gson.TimelinePiPClip;
import com.renvivel.ycvbeauty.movie.gson.TimelineTitleClip;
import com.renvivel.ycvbeauty.movie.gson.TimelineTrack;
import com.renvivel.ycvbeauty.movie.gson.TimelineUnit;
import com.renvivel.ycvbeauty.movie.gson.TimelineVideoClip;
import com.renvivel.ycvbeauty.movie.gson.VideoEffect;

import app.media.timeline.BlendingCut;
import app.media.timeline.Cut;
import app.media.timeline.Effect;
import app.media.timeline.Layer;
import app.media.timeline.MediaAsset;
import app.media.timeline.MediaAudio;
import app.media.timeline.MediaColorPattern;
import app.media.timeline.MediaDrawable;
import app.media.timeline.MediaImage;
import app.media.timeline.MediaPicture;
import app.media.timeline.MediaParticle;
import app.media.timeline.MediaTitle;
import app.media.timeline.MediaVideo;
import app.media.timeline.TextStyle;
import app.media.timeline.Track;
import app.media.timeline.TransitionInfo;
import app.effect.EffectManager;
import media.MediaAlbumHelper;
import app.context.AppContextHolder;
import app.fade.FadeSettings;
import app.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates a {@link Layer} from a {@link TimelineTrack} with a {@link ClipBuilder}.
 */

public class LayerCreator {

    /**
     * Log tag passed to the Log.e calls in the builders below.
     */
    public static final String TAG = "d";

    /**
     * Instance state filled by the cache methods: each map is keyed by a TimelineVideoClip and
     * holds the matching Effects taken from that clip's built cuts. An entry is replaced on every
     * build of the clip and removed when the clip no longer carries the effect.
     */
    public final HashMap colorAdjCache = new HashMap();
    public final HashMap skinSmoothCache = new HashMap();
    public final HashMap hueCache = new HashMap();
    public final HashMap sharpnessCache = new HashMap();
    public final Map videoFxCache = new java.util.HashMap();

    public static String getTag() {
        return TAG;
    }

    /**
     * Forwards to log, whose body is empty, so setupEffectList messages produce no output.
     */
    public static void logDebug(String message, Object[] args) {
        log(message, args);
    }

    public static void log(String message, Object... args) {
    }


    /**
     * @param isPiP     If true, the audio of video clips is always included.
     * @param mursetemp If true, all audio will be discarded(include audio
     *                  track in a video)
     * @return return a ClipBuilder to create the {@link Cut }
     */
    public static ClipBuilder createAudioBuilder(boolean isPiP, boolean mursetemp) {
        // The isPiP flag becomes mIsPiP, and mursetemp is stored in the builder's mute field. The
        // build methods then copy that field onto every unit before createClip runs.
        return new AudioClipBuilder(isPiP, mursetemp);
    }

    /**
     * @param canvasWidth  The width of background
     * @param canvasHeight The height of background
     * @param isPiP        If false, a transparent color pattern is used as the media
     *                     of PiP clips.
     * @return return a ClipBuilder to create the {@link Cut }
     */
    public static ClipBuilder createPiPBuilder(int canvasWidth, int canvasHeight, boolean isPiP) {
        // isPiP becomes previewMode: when false, every PiP clip is given a transparent colour
        // pattern instead of its real media.
        return new PiPClipBuilder(canvasWidth, canvasHeight, isPiP);
    }


    /**
     * @return return a ClipBuilder to create the {@link Cut }
     */
    public static ClipBuilder createVideoBuilder() {
        return new VideoClipBuilder();
    }

    /**
     * Records a transition only when one exists and is not the "no transition" kind. It attaches
     * up to two neighbouring cuts as its effects: only the next cut before the first clip, only
     * the previous cut after the last, and both in between. It returns false when nothing was
     * added.
     */
    public final boolean addTransition(List<TransitionInfo> sourceCutList,
                                       TransitionInfo transitionInfo,
                                       Cut prevCut,
                                       Cut nextCut) {

        if (transitionInfo == null || TransitionInfo.isNoTransition(transitionInfo.getTransition())) {
            return false;
        }
        List<Cut> effects = new ArrayList<>();
        if (prevCut != null) {
            effects.add(prevCut);
        }
        if (nextCut != null) {
            effects.add(nextCut);
        }
        transitionInfo.setEffects(effects);
        return sourceCutList.add(transitionInfo);
    }

    /**
     * Runs once per entry in the clip's effects array. A null entry removes the clip's cache
     * entry. A non-null entry stores every cut effect whose transition category is "VideoFx", so
     * the last entry in the array decides the final state.
     */
    public final void cacheVideoFx(List<Cut> cuts, TimelineClip sourceClip) {
        Map videoFx = videoFxCache;
        if (!(sourceClip instanceof TimelineVideoClip)) {
            return;
        } else {
            TimelineVideoClip rawClip = (TimelineVideoClip) sourceClip;
            VideoEffect[] array = rawClip.getEffects();
            // The count is appended to the format text, because Log.e does no %s substitution.
            Log.e("LayerCreator", "cache %s fx adj" + array.length);
            for (int i = 0; i < array.length; i++) {
                if (array[i] == null) {
                    videoFx.remove(rawClip);
                } else {
                    List<Effect> entities = new ArrayList<Effect>();
                    for (Cut cut : cuts) {
                        List<Effect> effects = cut.getEffects();
                        if (effects == null) {
                            continue;
                        }
                        for (Effect effect : effects) {
                            if (effect != null && effect.getTransition() != null) {
                                if ("VideoFx".equals(effect.getTransition().getCategory())) {
                                    entities.add(effect);
                                }
                            }
                        }
                    }
                    videoFx.put(rawClip, entities);
                }
            }
        }
    }

    /**
     * Gathers the ColorAdj effects (category "private_") that setEffects placed on the given cuts
     * and stores them under the source clip. If the clip has no ColorAdj effect, its entry is
     * dropped instead; non-video clips are ignored.
     */
    public final void cacheColorAdj(List<Cut> cuts, TimelineClip sourceClip) {
        if (!(sourceClip instanceof TimelineVideoClip)) {
            return;
        } else {
            TimelineVideoClip rawClip = (TimelineVideoClip) sourceClip;
            VideoEffect array = rawClip.getColorAdjEffect();
            if (array == null) {
                this.colorAdjCache.remove(rawClip);
            } else {
                List<Effect> entities = new ArrayList<Effect>();
                for (Cut cut : cuts) {
                    List<Effect> effects = cut.getEffects();
                    if (effects == null) {
                        continue;
                    }
                    for (Effect effect : effects) {
                        if (effect != null && effect.getTransition() != null) {
                            if ("private_".equals(effect.getTransition().getCategory()) && "ColorAdj".equals(effect.getTransition().getName())) {
                                entities.add(effect);
                            }
                        }
                    }
                }
                this.colorAdjCache.put(rawClip, entities);
            }
        }
    }

    /**
     * Same pattern as cacheColorAdj, but for "private_"/"Hue" effects kept in hueCache.
     */
    public final void cacheHue(List<Cut> cuts, TimelineClip sourceClip) {
        if (!(sourceClip instanceof TimelineVideoClip)) {
            return;
        } else {
            TimelineVideoClip rawClip = (TimelineVideoClip) sourceClip;
            VideoEffect array = rawClip.getHueEffect();
            if (array == null) {
                this.hueCache.remove(rawClip);
            } else {
                List<Effect> entities = new ArrayList<>();
                for (Cut cut : cuts) {
                    List<Effect> effects = cut.getEffects();
                    if (effects == null) {
                        continue;
                    }
                    for (Effect effect : effects) {
                        if (effect != null && effect.getTransition() != null) {
                            if ("private_".equals(effect.getTransition().getCategory()) && "Hue".equals(effect.getTransition().getName())) {
                                entities.add(effect);
                            }
                        }
                    }
                }
                this.hueCache.put(rawClip, entities);
            }

        }
    }

    /**
     * Same pattern as cacheColorAdj, but for "private_"/"Sharpness" effects kept in
     * sharpnessCache.
     */
    public final void cacheSharpness(List<Cut> cuts, TimelineClip sourceClip) {

        if (!(sourceClip instanceof TimelineVideoClip)) {
            return;
        } else {
            TimelineVideoClip rawClip = (TimelineVideoClip) sourceClip;
            VideoEffect array = rawClip.getSharpnessEffect();
            if (array == null) {
                this.sharpnessCache.remove(rawClip);
            } else {
                List<Effect> entities = new ArrayList<>();
                for (Cut cut : cuts) {
                    List<Effect> effects = cut.getEffects();
                    if (effects == null) {
                        continue;
                    }
                    for (Effect effect : effects) {
                        if (effect != null && effect.getTransition() != null) {
                            if ("private_".equals(effect.getTransition().getCategory()) && "Sharpness".equals(effect.getTransition().getName())) {
                                entities.add(effect);
                            }
                        }
                    }
                }
                this.sharpnessCache.put(rawClip, entities);
            }

        }
    }

    /**
     * Same pattern as cacheColorAdj, but this one matches category "Face" and name "SkinSmooth",
     * not "private_".
     */
    public final void cacheSkinSmooth(List<Cut> cuts, TimelineClip sourceClip) {
        if (!(sourceClip instanceof TimelineVideoClip)) {
            return;
        } else {
            TimelineVideoClip rawClip = (TimelineVideoClip) sourceClip;
            VideoEffect array = rawClip.getSkinSmoothEffect();
            if (array == null) {
                this.skinSmoothCache.remove(rawClip);
            } else {
                List<Effect> entities = new ArrayList<>();
                for (Cut cut : cuts) {
                    List<Effect> effects = cut.getEffects();
                    if (effects == null) {
                        continue;
                    }
                    for (Effect effect : effects) {
                        if (effect != null && effect.getTransition() != null) {
                            if ("Face".equals(effect.getTransition().getCategory()) && "SkinSmooth".equals(effect.getTransition().getName())) {
                                entities.add(effect);
                            }
                        }
                    }
                }
                this.skinSmoothCache.put(rawClip, entities);
            }

        }
    }

    /**
     * Builds a one-track Layer. Each unit becomes a cut, and a cut split by time shifts is
     * replaced by its child cuts in order. Returns null for a null track or when no unit produced
     * a cut.
     */
    public final Layer buildSimpleTrack(TimelineTrack track, ClipBuilder clipBuilder) {
        if (track == null) {
            return null;
        }
        final Track layerTrack1 = new Track();
        final List<Cut> cuts = new ArrayList<Cut>();
        final int size = track.getClipCount();
        for (int i = 0; i < size; ++i) {
            final TimelineUnit timelineUnit = track.getClip(i);
            // The builder's mute flag must reach the unit before createClip, because
            // AudioClipBuilder reads unit.isMute() to decide whether to emit audio.
            timelineUnit.setMute(clipBuilder.mute);
            final Cut cut = clipBuilder.createClip(timelineUnit);

            if (cut != null) {
                List<Cut> adjs = new ArrayList<>();
                // A parent with child cuts is not added itself. Its pieces already cover the whole
                // unit, so adding the parent as well would play the range twice.
                if (cut.getChildCuts().isEmpty()) {
                    adjs.add(cut);
                } else {
                    adjs.addAll(cut.getChildCuts());
                }
                // Effect caching applies only to video and picture media. It runs on the pieces
                // that will actually be placed on the track.
                if (cut.getMedia() instanceof MediaVideo||cut.getMedia() instanceof MediaPicture) {
                    cacheColorAdj(adjs, timelineUnit.getTimelineClip());
                    cacheSkinSmooth(adjs, timelineUnit.getTimelineClip());
                    cacheHue(adjs, timelineUnit.getTimelineClip());
                    cacheSharpness(adjs, timelineUnit.getTimelineClip());
                    cacheVideoFx(adjs, timelineUnit.getTimelineClip());
                }
                for (Cut adj : adjs) {
                    cuts.add(adj);
                }

            }
        }
        if (cuts.size() == 0) {
            return null;
        }
        layerTrack1.setCutList(cuts);

        final Layer layer = new Layer();
        layer.setTrack1(layerTrack1);
        return layer;
    }

    /**
     * Builds a two-track Layer, placing cuts on the tracks in turn and collecting the transitions
     * around each unit. Returns null only when neither track received a cut.
     */
    public final Layer buildPiPTrack(TimelineTrack track, ClipBuilder clipBuilder) {
        if (track == null) {
            return null;
        }
        final Track layerTrack1 = new Track();
        final Track layerTrack2 = new Track();

        final List<Cut> cuts1 = new ArrayList<Cut>();
        final List<Cut> cuts2 = new ArrayList<Cut>();

        final List<TransitionInfo> transitions = new ArrayList<TransitionInfo>();

        // prevCut is the last piece of the previous unit that produced a cut, and prevUnit is that
        // unit; units with no cut are skipped entirely.
        Cut prevCut = null;
        TimelineUnit prevUnit = null;


        final int size = track.getClipCount();
        for (int i = 0; i < size; ++i) {
            final TimelineUnit timelineUnit = track.getClip(i);
            timelineUnit.setMute(clipBuilder.mute);
            final Cut cut = clipBuilder.createClip(timelineUnit);

            if (cut != null) {
                List<Cut> adjs = new ArrayList<>();
                if (cut.getChildCuts().isEmpty()) {
                    adjs.add(cut);
                } else {
                    adjs.addAll(cut.getChildCuts());
                }
                if (cut.getMedia() instanceof MediaVideo || cut.getMedia() instanceof MediaPicture) {
                    cacheColorAdj(adjs, timelineUnit.getTimelineClip());
                    cacheSkinSmooth(adjs, timelineUnit.getTimelineClip());
                    cacheHue(adjs, timelineUnit.getTimelineClip());
                    cacheSharpness(adjs, timelineUnit.getTimelineClip());
                    cacheVideoFx(adjs, timelineUnit.getTimelineClip());
                }
                // Spread the cuts over both tracks
                for (Cut adj : adjs) {
                    // Ties go to track 1. For example, pieces A, B, C, D land as A and C on track
                    // 1, and B and D on track 2. Adjacent pieces therefore sit on different tracks
                    // and can overlap during a transition.
                    if (cuts1.size() <= cuts2.size()) {
                        cuts1.add(adj);
                    } else {
                        cuts2.add(adj);
                    }
                }
                // For the first unit the builder is asked for a leading transition (previous =
                // null). For later units it is asked for the transition between the previous unit
                // and this one, linking the previous unit's last piece to this unit's first.
                if (prevUnit == null) {
                    addTransition(transitions,
                            clipBuilder.getTransition(null, timelineUnit),
                            null, adjs.get(0));
                } else {
                    addTransition(transitions,
                            clipBuilder.getTransition(prevUnit, timelineUnit),
                            prevCut, adjs.get(0));
                }
                // Saved so the next unit's transition and the trailing transition can reach the
                // tail of this unit.
                prevCut = adjs.get(adjs.size() - 1);
                prevUnit = timelineUnit;
            }
        }

        // Trailing transition after the last unit. If no unit produced a cut, prevUnit is still
        // null here and the builder receives (null, null).
        addTransition(transitions,
                clipBuilder.getTransition(prevUnit, null),
                prevCut, null);


        if (cuts1.size() == 0 && cuts2.size() == 0) {
            return null;
        }
        layerTrack1.setCutList(cuts1);
        layerTrack2.setCutList(cuts2);

        final Layer layer = new Layer();
        layer.setTrack1(layerTrack1);
        layer.setTrack2(layerTrack2);
        // The transition list is attached only when non-empty, so layers with no transitions keep
        // whatever default Layer has.
        if (transitions.size() > 0) {
            layer.setTransitions(transitions);
        }
        return layer;
    }

    /**
     * Create {@link Layer} from {@link TimelineTrack}.
     * The {@link ClipBuilder} will be applied when building
     * {@link Layer}.
     *
     * @return the {@link Layer}, or null when there is no cut
     */
    public Layer buildTrack(TimelineTrack track, ClipBuilder clipBuilder) {
        if (track == null) {
            return null;
        }
        // Tracks flagged isPiP get the single-track layout. Every other track gets the alternating
        // two-track layout with transitions.
        if (track.isPiP()) {
            return buildSimpleTrack(track, clipBuilder);
        }
        return buildPiPTrack(track, clipBuilder);
    }

    /**
     * Base class to create a {@link Cut}.
     */
    public static abstract class ClipBuilder {

        /**
         * If mute is true, you can't hear any audio anymore.
         */
        public boolean mute;

        /**
         * Maps a source path (or a reverse-file path) to its MediaAsset, so units with the same
         * path share one asset within this builder. Settings applied when the asset is created,
         * such as orientation, come from the first unit that used the path.
         */
        public HashMap reverseSourceCache = new HashMap();

        /**
         * Splits the cut into child cuts that replay the clip with its time shifts. The pieces
         * are: a normal piece up to each shift, the shift's plays (sped up, reversed or repeated),
         * and a final normal piece to the clip's out point. For example, a clip with media 0–10 s
         * at timeline 100 s and one shift over 2–4 s played twice gives 100–102 (media 0–2),
         * 102–104 and 104–106 (both media 2–4), then 106–112 (media 4–10).
         */
        public void addTimeShifts(Cut cut, TimelineUnit unit, TimelineVideoClip videoClip) {
            TimeShift[] timeShifts = videoClip.getTimeShifts();
            // With no shifts the cut gets no children, and the build methods place the cut itself.
            if (timeShifts.length == 0) {
                return;
            }

            // realStart moves along the timeline as pieces are added. rawPreviousEnd is the media
            // time where the last shift ended, starting at the clip's in point.
            long realStart = unit.getBeginUs();
            long rawPreviousEnd = videoClip.getInTimeUs();

            for (TimeShift s : timeShifts) {
                // Make the normal cut before the shift
                if (rawPreviousEnd < s.getInTimeUs()) {
                    // If cloning fails the piece is skipped and realStart does not advance, so
                    // later pieces start earlier on the timeline.
                    try {
                        Cut normalCut = (Cut) cut.clone();
                        normalCut.setTimelineStart(realStart);
                        normalCut.setTimelineEnd(s.getInTimeUs() - rawPreviousEnd + realStart);
                        normalCut.setMediaStart(rawPreviousEnd);
                        normalCut.setMediaEnd(s.getInTimeUs());
                        cut.addChildCut(normalCut);
                        realStart = normalCut.getTimelineEnd();
                    } catch (CloneNotSupportedException e) {
                    }
                }
                // The shift's media length. Repeated and reversed plays use it as their timeline
                // length, while a sped-up play uses getSpeedEffectDurationUs instead.
                long durationUs = s.getOutTimeUs() - s.getInTimeUs(); // size of the cut
                int j = 0;
                // Played once with speed or reverse
                if (s.getPlayTimes() == 1 &&
                        (s.hasSpeed() || s.isReverse())) {
                    j++;
                    try {
                        final long timelineDurationUs = s.hasSpeed() ?
                                s.getSpeedEffectDurationUs() : durationUs;
                        Cut reverseCut = (Cut) cut.clone();
                        reverseCut.setTimelineStart(realStart);
                        reverseCut.setTimelineEnd(realStart + timelineDurationUs);
                        // The reverse file is read from 0 for the shift's length, not from the
                        // clip's media times. Its asset type follows the parent media: video for
                        // MediaVideo, non-music audio otherwise.
                        if (s.isReverse()) {
                            reverseCut.setMediaStart(0);
                            reverseCut.setMediaEnd(durationUs);
                            MediaAsset asset = (MediaAsset) reverseSourceCache.get(s.getReverseFilePath());
                            if (asset == null) {
                                if (cut.getMedia() instanceof MediaVideo) {
                                    asset = new MediaVideo();
                                } else {
                                    asset = MediaAudio.create(false);
                                }
                                asset.setPath(s.getReverseFilePath());
                                reverseSourceCache.put(s.getReverseFilePath(), asset);
                            }
                            reverseCut.setMedia(asset);
                        } else { // Speed
                            reverseCut.setMediaStart(s.getInTimeUs());
                            reverseCut.setMediaEnd(s.getOutTimeUs());
                        }
                        // The hidden and locked flags carry the shift's ease-in and ease-out
                        // settings onto the speed or reverse piece.
                        reverseCut.setHidden(s.isEaseIn());
                        reverseCut.setLocked(s.isEaseOut());
                        cut.addChildCut(reverseCut);
                        realStart = reverseCut.getTimelineEnd();
                    } catch (CloneNotSupportedException e) {
                    }

                }
                final int first = j;
                for (; j < s.getPlayTimes(); j++) {
                    try {
                        // When a shift repeats, only one play takes the speed timing: the first
                        // play if the shift is not marked speed-at-last, otherwise the last play.
                        // The other plays use the plain media length.
                        boolean isSpeedAtFirst = s.hasSpeed() && !s.isSpeedAtLast()
                                && j == first;
                        boolean isSpeedAtLast = s.hasSpeed() && s.isSpeedAtLast()
                                && (j + 1) == s.getPlayTimes();
                        boolean isSpeed = isSpeedAtFirst || isSpeedAtLast;
                        final long timelineDurationUs = isSpeed ?
                                s.getSpeedEffectDurationUs() : durationUs;

                        Cut shiftCut = (Cut) cut.clone();
                        shiftCut.setTimelineStart(realStart);
                        shiftCut.setTimelineEnd(realStart + timelineDurationUs);
                        shiftCut.setMediaStart(s.getInTimeUs());
                        shiftCut.setMediaEnd(s.getOutTimeUs());
                        if (isSpeed) {
                            shiftCut.setHidden(s.isEaseIn());
                            shiftCut.setLocked(s.isEaseOut());
                        }
                        cut.addChildCut(shiftCut);
                        realStart = shiftCut.getTimelineEnd();

                        // With replay-with-reverse, a reversed piece follows every play except the
                        // last. For three plays the order is forward, reverse, forward, reverse,
                        // forward.
                        if (s.isReplayWithReverse() && (j + 1) != s.getPlayTimes()) {
                            Cut reverseCut = (Cut) cut.clone();
                            reverseCut.setTimelineStart(realStart);
                            reverseCut.setTimelineEnd(realStart + durationUs);
                            reverseCut.setMediaStart(0);
                            reverseCut.setMediaEnd(durationUs);
                            MediaAsset asset = (MediaAsset) reverseSourceCache.get(s.getReverseFilePath());
                            if (asset == null) {
                                if (cut.getMedia() instanceof MediaVideo) {
                                    asset = new MediaVideo();
                                } else {
                                    asset = MediaAudio.create(false);
                                }
                                asset.setPath(s.getReverseFilePath());
                                reverseSourceCache.put(s.getReverseFilePath(), asset);
                            }
                            reverseCut.setMedia(asset);
                            cut.addChildCut(reverseCut);
                            realStart = reverseCut.getTimelineEnd();
                        }
                    } catch (CloneNotSupportedException e) {
                    }

                }

                // The next normal piece starts from this shift's out point in media time.
                rawPreviousEnd = s.getOutTimeUs();
            }

            // Make the last big cut
            if (rawPreviousEnd < videoClip.getOutTimeUs()) {
                try {
                    Cut lastCut = (Cut) cut.clone();
                    lastCut.setTimelineStart(realStart);
                    // The tail keeps a 1:1 length between media and timeline, so it ends at
                    // realStart plus the remaining media length.
                    lastCut.setTimelineEnd(realStart + (videoClip.getOutTimeUs() - rawPreviousEnd));
                    lastCut.setMediaStart(rawPreviousEnd);
                    lastCut.setMediaEnd(videoClip.getOutTimeUs());
                    cut.addChildCut(lastCut);
                } catch (CloneNotSupportedException ex) {
                }
            }

        }

        /**
         * Create a {@link Cut}. Sub-class may have special logic.
         * For example {@link VideoClipBuilder#createClip}
         *
         * @param unit This unit will have all information about timestamp
         *             and {@link TimelineClip}.
         * @return the {@link Cut}
         */
        public abstract Cut createClip(TimelineUnit unit);

        /**
         * Get a transition. When transition is null, nothing happen.
         *
         * @param previous There are three cases:
         *                 1. both prev and next are nonnull
         *                 2. prev is null, next is nonnull
         *                 3. prev is nonnull, next is null
         * @param next     See [prev]
         * @return the {@link TransitionInfo}, or null
         */
        public TransitionInfo getTransition(TimelineUnit previous, TimelineUnit next) {
            return null;
        }

        /**
         * Turns a clip's pre- or post-transition into a TransitionInfo centred on a boundary, with
         * half its duration on each side. A transition between two units runs from next begin
         * minus half to previous end plus half. For example, with previous end and next begin both
         * at 10 s and a 1 s transition, it spans 9.5–10.5 s. Both units' clips are cast to
         * TimelineVideoClip.
         */
        public TransitionInfo createTransition(TimelineUnit previous, TimelineUnit next) {
            final TransitionInfo transitionInfo;
            if (previous == null && next == null) {
                transitionInfo = null;
            } else {
                // Before the first unit only the next clip's pre-transition is used, centred on
                // that unit's start.
                if (previous == null) {
                    // need pre transition;
                    TimelineVideoClip nextClip = (TimelineVideoClip) next.getTimelineClip();
                    Transition t = nextClip.getPreTransition();
                    if (t != null) {
                        transitionInfo = new TransitionInfo();
                        transitionInfo.setTransition(t.effect);
                        transitionInfo.setStartTime(
                                next.getBeginUs() - t.getDurationUs() / 2);
                        transitionInfo.setEndTime(
                                next.getBeginUs() + t.getDurationUs() / 2);
                    } else {
                        transitionInfo = null;
                    }
                } else if (next == null) {
                    // need post transition;
                    TimelineVideoClip prevClip = (TimelineVideoClip) previous.getTimelineClip();
                    Transition t = prevClip.getPostTransition();
                    if (t != null) {
                        transitionInfo = new TransitionInfo();
                        transitionInfo.setTransition(t.effect);
                        transitionInfo.setStartTime(
                                previous.getEndUs() - t.getDurationUs() / 2);
                        transitionInfo.setEndTime(
                                previous.getEndUs() + t.getDurationUs() / 2);
                    } else {
                        transitionInfo = null;
                    }
                } else {
                    // need post transition which in previous unit
                    TimelineVideoClip prevClip = (TimelineVideoClip) previous.getTimelineClip();
                    Transition t = prevClip.getPostTransition();
                    if (t != null) {
                        transitionInfo = new TransitionInfo();
                        transitionInfo.setTransition(t.effect);
                        transitionInfo.setStartTime(
                                next.getBeginUs() - t.getDurationUs() / 2);
                        transitionInfo.setEndTime(
                                previous.getEndUs() + t.getDurationUs() / 2);
                    } else {
                        transitionInfo = null;
                    }
                }
            }
            return transitionInfo;
        }

        /**
         * TextStyle is used here only to carry the pattern data: background colour in color,
         * aspect-ratio width in size, and aspect-ratio height in shadow.
         */
        public void setColorPattern(MediaColorPattern mediaColorPattern,
                                    ColorPatternEffect colorPattern) {
            final TextStyle textStyle = new TextStyle();
            textStyle.setColor(colorPattern.getBackgroundColor());
            textStyle.setSize(colorPattern.getAspectRatioWidth());
            textStyle.setShadow(colorPattern.getAspectRatioHeight());
            mediaColorPattern.setPattern(textStyle);
        }

        /**
         * Only exact values of 90, 180 and 270 map to a rotated orientation. Any other value, such
         * as 45, falls back to 0 degrees.
         */
        public void setOrientation(MediaAsset source, int ro) {
            MediaAsset.Orientation orientation = MediaAsset.Orientation.ORIENTATION_0;
            if (ro == 90) {
                orientation = MediaAsset.Orientation.ORIENTATION_90;
            } else if (ro == 180) {
                orientation = MediaAsset.Orientation.ORIENTATION_180;
            } else if (ro == 270) {
                orientation = MediaAsset.Orientation.ORIENTATION_270;
            }
            source.setOrientation(orientation);
        }

    }

    /**
     * Create the {@link Cut} for video.
     */
    public static class VideoClipBuilder extends ClipBuilder {

        public VideoClipBuilder() {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Cut createClip(TimelineUnit unit) {
            // Video units are expected to hold a TimelineVideoClip; the unit's clip is cast to it
            // directly.
            final TimelineVideoClip clip = (TimelineVideoClip) unit.getTimelineClip();
            String path = clip.getFilePath();
            // create media
            MediaAsset mediaAsset;
            // A colour pattern with no file gets its own new asset each time and skips the path
            // cache. Any other clip with a null or empty path yields no cut, and the build loop
            // drops it.
            if (clip.isColorPattern() && path == null) {
                mediaAsset = new MediaColorPattern();
                setColorPattern((MediaColorPattern) mediaAsset, clip.getColorPattern());
            } else if (TextUtils.isEmpty(path)) {
                return null;
            } else {
                mediaAsset = (MediaAsset) reverseSourceCache.get(path);
                File f = new File(path);
                final String originalMime = clip.getMimeType();
                // The MIME type is detected from the file and written back onto the clip when it
                // differs. The isVideo and isImage checks below then see the detected type;
                // originalMime is kept only for the error message.
                String newMime = FileUtils.detectMimeType(f, clip.getMimeType(), null);
                if (!newMime.equalsIgnoreCase(clip.getMimeType())) {
                    clip.setMimeType(newMime);
                }

                if (mediaAsset == null) {
                    if (clip.isVideo()) {
                        mediaAsset = new MediaVideo();
                    } else if (clip.isImage()) {
                        mediaAsset = new MediaPicture();
                    } else if (clip.isColorPattern()) {
                        mediaAsset = new MediaColorPattern();
                        setColorPattern((MediaColorPattern) mediaAsset, clip.getColorPattern());
                    } else {
                        // An unrecognised type is logged with its old and new MIME types and the
                        // path, then falls back to a MediaDrawable so the unit still gets a cut.
                        Log.e(TAG, "PiPCut clip type", new UnsupportedOperationException(
                                "Unexpected mime type: " + originalMime
                                        + " -> " + clip.getMimeType() + ", path: " + path));
                        mediaAsset = new MediaDrawable();
                    }
                    // Brings the stored rotation into 0–359. Java's % keeps the sign, so -90 % 360
                    // is -90, which becomes 270; and 450 becomes 90.
                    int ro = clip.getOrientation() % 360;
                    ro = ro < 0 ? 360 + ro : ro;
                    setOrientation(mediaAsset, ro);
                    mediaAsset.setPath(path);
                    reverseSourceCache.put(path, mediaAsset);
                }
            }

            Cut cut = new Cut();
            cut.setMedia(mediaAsset);
            cut.setTimelineStart(unit.getBeginUs());
            cut.setTimelineEnd(unit.getEndUs());
            cut.setMediaStart(clip.getInTimeUs());
            cut.setMediaEnd(clip.getOutTimeUs());
            cut.setRotation(Cut.RotationType.fromEncoded(unit.getUserRotate()));
            setRoi(cut, clip.getROIEffect());
            // Effects are attached before addTimeShifts. Their times therefore span the whole
            // unit, and every piece cloned from this cut carries the same effect set.
            setEffects(cut, unit);

            // Size info, profile label, time shifts, speed, volume and mask only apply to video
            // and image clips, not to colour patterns or drawables.
            if (clip.isVideo() || clip.isImage()) {
                cut.setFilter(clip.getVideoSizeInfo());
                cut.setLabel(clip.getClipProfileId());

                addTimeShifts(cut, unit, clip);

                cut.getTimingCache().setSpeed(clip.getSpeed());
                cut.getTimingCache().setVolume(clip.getVolume());

                if (clip.isVideo())
                    cut.parseHdrFormat(MediaAlbumHelper.INSTANCE.getVideoFormat(AppContextHolder.getContext(), null, path == null ? "" : path));
                cut.setPath(clip.getMaskSource());
            }

            return cut;
        }

        @Override
        public TransitionInfo getTransition(TimelineUnit prev, TimelineUnit next) {
            return super.createTransition(prev, next);
        }

        /**
         * A null ROI clears the cut's ROI. Otherwise each end rectangle is set on its own and may
         * be null when the clip lacks that end.
         */
        public final void setRoi(Cut clip, ROIEffect roiInfo) {
            if (roiInfo == null) {
                clip.setRoiEffect(null);
                return;
            }
            final ROIEffect.ROI beginROI = roiInfo.getBeginROI();
            final ROIEffect.ROI endROI = roiInfo.getEndROI();
            final Cut.RoiEffect.RoiRect beginRect;
            final Cut.RoiEffect.RoiRect endRect;
            if (beginROI != null) {
                beginRect = new Cut.RoiEffect.RoiRect(beginROI.getRect());
            } else {
                beginRect = null;
            }
            if (endROI != null) {
                endRect = new Cut.RoiEffect.RoiRect(endROI.getRect());
            } else {
                endRect = null;
            }
            clip.setRoiEffect(new Cut.RoiEffect(beginRect, endRect));
        }

        /**
         * Builds the cut's effect list in a fixed order: ColorAdj, Hue, Sharpness, SkinSmooth,
         * then each entry of the clip's effects array. Every effect spans the cut's full timeline
         * range. When the clip has none of these, the cut's effects are left untouched.
         */
        public final void setEffects(Cut originCut, TimelineUnit unit) {
            List<Effect> effectList;

            final TimelineVideoClip clip = (TimelineVideoClip) unit.getTimelineClip();

            VideoEffect[] effects = clip.getEffects();
            VideoEffect colorAdjEffect = clip.getColorAdjEffect();
            VideoEffect skinSmoothEffect = clip.getSkinSmoothEffect();
            VideoEffect sharpness = clip.getSharpnessEffect();
            VideoEffect hue = clip.getHueEffect();

            if (effects.length == 0 && colorAdjEffect == null && skinSmoothEffect == null && sharpness == null && hue == null) {
                return;
            }

            if (colorAdjEffect != null) {
                sharpness = clip.getSharpnessEffect();
                hue = clip.getHueEffect();
            }

            effectList = new ArrayList<>();

            // ColorAdjFx
            if (colorAdjEffect != null && colorAdjEffect.glEffect != null) {
                logDebug("setupEffectList, add ColorAdj %s", new Object[]{colorAdjEffect.glEffect.getName()});
                final Effect e = new Effect();
                e.setTransition(colorAdjEffect.glEffect.copy());
                e.setStartTime(originCut.getTimelineStart());
                e.setEndTime(originCut.getTimelineEnd());
                effectList.add(e);
            }
            // Hue
            if (hue != null && hue.glEffect != null) {
                logDebug("setupEffectList, add Hue %s", new Object[]{hue.glEffect.getName()});
                final Effect e = new Effect();
                e.setTransition(hue.glEffect.copy());
                e.setStartTime(originCut.getTimelineStart());
                e.setEndTime(originCut.getTimelineEnd());
                effectList.add(e);
            }
            // Sharpness
            if (sharpness != null && sharpness.glEffect != null) {
                logDebug("setupEffectList, add sharpness %s", new Object[]{sharpness.glEffect.getName()});
                final Effect e = new Effect();
                e.setTransition(sharpness.glEffect.copy());
                e.setStartTime(originCut.getTimelineStart());
                e.setEndTime(originCut.getTimelineEnd());
                effectList.add(e);
            }
            // SkinSmooth
            if (skinSmoothEffect != null && skinSmoothEffect.glEffect != null) {
                final Effect e = new Effect();
                e.setTransition(skinSmoothEffect.glEffect.copy());
                e.setStartTime(originCut.getTimelineStart());
                e.setEndTime(originCut.getTimelineEnd());
                effectList.add(e);
            }


            for (int i = 0, n = effects.length; i < n; i++) {
                final VideoEffect ef = effects[i];
                logDebug("setupEffectList, add VideoEffect %s", new Object[]{ef.glEffect != null ? ef.glEffect.getName() : null});
                final Effect e = new Effect();
                e.setTransition(ef.glEffect != null ? ef.glEffect.copy() : null);
                e.setStartTime(originCut.getTimelineStart());
                e.setEndTime(originCut.getTimelineEnd());
                effectList.add(e);
            }

            originCut.setEffects(effectList);
        }

    }

    /**
     * Create the {@link BlendingCut} for PiP.
     */
    public static class PiPClipBuilder extends ClipBuilder {

        /**
         * Canvas size is passed to EffectMapper when placing titles in preview mode.
         */
        public final int canvasWidth;
        public final int canvasHeight;
        public final boolean previewMode;

        public PiPClipBuilder(int canvasWidth, int canvasHeight, boolean previewMode) {
            super();
            this.canvasWidth = canvasWidth;
            this.canvasHeight = canvasHeight;
            this.previewMode = previewMode;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Cut createClip(TimelineUnit unit) {
            // The checks run in order: title, particle, PiP. A clip matching none of them is
            // logged and returns null, so the build loop leaves it out.
            TimelineClip baseClip = unit.getTimelineClip();
            if (OverlayClipKinds.isTitle(baseClip)) {
                return createTitleClip(unit);
            } else if (OverlayClipKinds.isParticle(baseClip)) {
                return createParticleClip(unit);
            } else if (OverlayClipKinds.isPiP(baseClip)) {
                return createPiPClip(unit);
            }

            Log.e(TAG, "It is impossible going here");
            return null;
        }

        /**
         * Particle cuts wrap the clip's script file as the media. They take the unit's timeline
         * range and the clip's media range, with no effects.
         */
        public final Cut createParticleClip(TimelineUnit unit) {

            TimelineParticleClip clip = (TimelineParticleClip) unit.getTimelineClip();
            final MediaParticle mediaAsset = new MediaParticle();
            mediaAsset.setPath(clip.getScriptFilePath());

            Cut cut = new Cut();
            cut.setTimelineStart(unit.getBeginUs());
            cut.setTimelineEnd(unit.getEndUs());
            cut.setMediaStart(clip.getInTimeUs());
            cut.setMediaEnd(clip.getOutTimeUs());
            cut.setMedia(mediaAsset);

            return cut;
        }

        public final Cut createPiPClip(TimelineUnit unit) {
            String path;
            MediaAsset mediaAsset;

            TimelinePiPClip clip = (TimelinePiPClip) unit.getTimelineClip();
            path = clip.getFilePath();

            // When previewMode is false every PiP unit is drawn as a fully transparent colour
            // pattern, whatever its real source. The cut keeps its timing and blending.
            if (!previewMode) {
                mediaAsset = new MediaColorPattern();
                setColorPattern((MediaColorPattern) mediaAsset, new ColorPatternEffect(Color.TRANSPARENT));
            } else if (clip.isColorPattern() && path == null) {
                mediaAsset = new MediaColorPattern();
                setColorPattern((MediaColorPattern) mediaAsset, clip.getColorPattern());
            } else {
                mediaAsset = (MediaAsset) reverseSourceCache.get(path);
                String originalMime = clip.getMimeType();
                // Drawables and null paths skip MIME detection. For other clips the detected type
                // replaces the stored one before the type checks below.
                if (!clip.isDrawable() && path != null) {
                    File f = new File(path);
                    String newMime = FileUtils.detectMimeType(f, clip.getMimeType(), null);
                    if (!newMime.equalsIgnoreCase(clip.getMimeType())) {
                        clip.setMimeType(newMime);
                    }
                }

                if (mediaAsset == null) {
                    // The checks run in order: video, asset, image, colour pattern, drawable. The
                    // first match decides the asset type, and a clip matching none of them throws
                    // instead of producing a cut.
                    if (clip.isVideo()) {
                        mediaAsset = new MediaVideo();
                    } else if (clip.isAsset()) {
                        mediaAsset = new MediaImage();
                    } else if (clip.isImage()) {
                        mediaAsset = new MediaPicture();
                    } else if (clip.isColorPattern()) {
                        mediaAsset = new MediaColorPattern();
                        setColorPattern((MediaColorPattern) mediaAsset, clip.getColorPattern());
                    } else if (clip.isDrawable()) {
                        mediaAsset = new MediaDrawable();
                    } else {
                        throw new UnsupportedOperationException(
                                "Unexpected mime type: " + originalMime
                                        + " -> " + clip.getMimeType() + ", path: " + path);
                    }

                    mediaAsset.setPath(path);
                    // Sticker frames are registered only on MediaPicture assets with at least one
                    // frame. Each frame lasts the total animation time divided by the frame count;
                    // for example, 2000 ms over 10 frames gives 200000 µs per frame.
                    if (clip.isSticker()) {
                        int count = clip.getAnimationImageCount();
                        if (count > 0 && mediaAsset instanceof MediaPicture) {
                            for (int i = 0; i < count; i++) {
                                ((MediaPicture) mediaAsset).setMetaPath(i, clip.getAnimationImageFileName(i));
                            }
                            long duration = clip.getAnimationDurationMS() * 1000L;
                            ((MediaPicture) mediaAsset).setDuration(duration / count);
                        }
                    }

                    reverseSourceCache.put(path, mediaAsset);
                }
            }

            BlendingCut cut = new BlendingCut();

            cut.setMedia(mediaAsset);
            cut.setTimelineStart(unit.getBeginUs());
            cut.setTimelineEnd(unit.getEndUs());
            cut.setMediaStart(clip.getInTimeUs());
            cut.setMediaEnd(clip.getOutTimeUs());
            cut.setLabel(clip.getProfileId());

            // PiP cuts take speed and volume from the unit, while VideoClipBuilder takes them from
            // the clip.
            cut.getTimingCache().setSpeed(unit.getSpeed());
            cut.getTimingCache().setVolume(unit.getVolume());

            cut.setFilter(clip.getVideoSizeInfo());

            cut.setPath(clip.getMaskSource());


            // Each PiP cut gets the "private_"/"PInPEffect" effect as its blending effect over its
            // whole timeline range. In preview mode EffectMapper then fills that effect from the
            // clip and unit.
            cesar.params.Effect blendingEffect = EffectManager.getEffect("private_", "PInPEffect");
            Effect effect = new Effect();
            effect.setTransition(blendingEffect);
            effect.setStartTime(cut.getTimelineStart());
            effect.setEndTime(cut.getTimelineEnd());
            cut.setBlending(effect);

            if (previewMode)
                EffectMapper.applyPiPClip(clip, blendingEffect, cut, unit);
            return cut;
        }

        public final Cut createTitleClip(TimelineUnit unit) {
            TimelineTitleClip clip = (TimelineTitleClip) unit.getTimelineClip();


            MediaTitle title = new MediaTitle();
            // The title keeps its own copy of the clip's effect. In preview mode EffectMapper then
            // sets it up against the canvas size.
            title.setEffect(clip.getEffect().copy());


            if (previewMode)
                EffectMapper.applyTitleClip(clip, title, canvasWidth, canvasHeight);

            Cut cut = new Cut();
            cut.setTimelineStart(unit.getBeginUs());
            cut.setTimelineEnd(unit.getEndUs());
            cut.setMediaStart(clip.getInTimeUs());
            cut.setMediaEnd(clip.getOutTimeUs());
            cut.setLabel(clip.getProfileId());
            cut.setMedia(title);
            return cut;
        }
    }

    /**
     * Create the {@link Cut} for music or audio in Video.
     */
    public static class AudioClipBuilder extends ClipBuilder {

        /**
         * When true, audio from a TimelineVideoClip is kept even when the unit is muted or has
         * zero volume.
         */
        public final boolean mIsPiP;

        public AudioClipBuilder(boolean isPiP, boolean mute) {
            super();
            mIsPiP = isPiP;
            // The mute argument goes into the shared ClipBuilder field, which the build methods
            // push onto every unit before createClip.
            this.mute = mute;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Cut createClip(TimelineUnit unit) {

            // only process audio and music
            if (!(unit.getTimelineClip() instanceof MediaFileClip)) {
                return null;
            }

            MediaFileClip clip = (MediaFileClip) unit.getTimelineClip();

            // Only MediaFileClip clips of type VIDEO or MUSIC produce audio.
            boolean isVideo = MediaFileClip.MediaType.VIDEO == clip.getMediaType();
            boolean isMusic = MediaFileClip.MediaType.MUSIC == clip.getMediaType();
            if (!(isVideo || isMusic)) {
                return null;
            }

            // audio from video is used for bgm
            final boolean includeAudioFromVideo = mIsPiP && clip instanceof TimelineVideoClip;
            // && binds tighter than ||, so a cut is made when the unit is unmuted with non-zero
            // volume, or the clip is music, or video audio is forced. A muted music unit therefore
            // still gets a cut, with volume 0 in its fade settings.
            if (!unit.isMute() && unit.getVolume() != 0 || isMusic || includeAudioFromVideo) {
                // Music and video audio share the path cache. The first creation decides whether
                // the MediaAudio is built as music.
                MediaAudio audio = (MediaAudio) reverseSourceCache.get(clip.getFilePath());
                if (audio == null) {
                    audio = MediaAudio.create(isMusic);
                    audio.setPath(clip.getFilePath());
                    reverseSourceCache.put(clip.getFilePath(), audio);
                }
                Cut cut = new Cut();
                cut.setMedia(audio);
                cut.setTimelineStart(unit.getBeginUs());
                cut.setTimelineEnd(unit.getEndUs());
                cut.setMediaStart(clip.getInTimeUs());
                cut.setMediaEnd(clip.getOutTimeUs());

                if (clip instanceof TimelineAudioClip) {
                    cut.setLabel(((TimelineAudioClip) clip).getClipId());
                } else if (clip instanceof TimelineVideoClip) {
                    cut.setLabel(((TimelineVideoClip) clip).getClipProfileId());
                }

                List<Effect> effects = new ArrayList<>();
                Effect e = new Effect();
                e.setStartTime(cut.getTimelineStart());
                e.setEndTime(cut.getTimelineEnd());
                // Constructor arguments: volume (0 when muted), then fade-in start and length,
                // then fade-out start and length, all in media time. For example, with media 0–10
                // s and a 2 s fade-out, the fade-out starts at 8 s.
                FadeSettings audioFade = new FadeSettings(
                        unit.isMute() ? 0 : unit.getVolume(),
                        clip.getInTimeUs(), unit.getFadeInDurationUs(),
                        clip.getOutTimeUs() - unit.getFadeOutDurationUs(),
                        unit.getFadeOutDurationUs());
                e.setAudioEffect(audioFade);
                effects.add(e);
                cut.setEffects(effects);

                cut.getTimingCache().setSpeed(unit.getSpeed());

                // Volume, time shifts and fade recalculation apply only to audio taken from video
                // clips. Music cuts keep the single fade computed above.
                if (isVideo) {
                    cut.getTimingCache().setVolume(unit.getVolume());

                    if (clip instanceof TimelineVideoClip) {
                        addTimeShifts(cut, unit, (TimelineVideoClip) clip);
                        // Must follow addTimeShifts, because it rewrites the fades of the child
                        // cuts that call creates. Those children are clones made after the fade
                        // effect was attached.
                        applyFade(cut, unit);
                    }
                }

                return cut;
            }
            return null;
        }

        @Override
        public TransitionInfo getTransition(TimelineUnit prev, TimelineUnit next) {
            // Not support
            return null;
        }

        /**
         * Spreads the unit's fades over the time-shift pieces. Fade-in goes only on the first
         * piece and fade-out only on the last, and each is limited to that piece's length. With no
         * pieces the loop does nothing, and the parent's original fade stays.
         */
        public final void applyFade(Cut cut, TimelineUnit unit) {
            final long fadeInUs = unit.getFadeInDurationUs();
            final long fadeOutUs = unit.getFadeOutDurationUs();
            final boolean hasFadeIn = fadeInUs > 0;
            final boolean hasFadeOut = fadeOutUs > 0;
            if (!hasFadeIn && !hasFadeOut)
                return;

            final List<Cut> cuts = cut.getChildCuts();
            long fadeIn, fadeOut;
            FadeSettings fs = null;
            Effect e = null;
            long dur;
            for (int i = 0; i < cuts.size(); i++) {
                cut = cuts.get(i);
                final List<Effect> effects = cut.getEffects();
                // Finds the first non-null effect that carries audio fade settings. Pieces without
                // one are left unchanged.
                if (effects != null && effects.size() != 0) {
                    fs = null;
                    for (int j = 0; j < effects.size(); j++) {
                        e = effects.get(j);
                        if (e == null)
                            continue;
                        fs = e.getAudioEffect();
                        if (fs != null)
                            break;
                    }
                    if (e != null && fs != null) {
                        dur = cut.getTimelineEnd() - cut.getTimelineStart();
                        if (hasFadeIn && i == 0) {
                            // When one piece has both fades, each becomes the smaller of their
                            // average and half the piece. For example, a 2 s fade-in and 4 s
                            // fade-out on a 5 s piece both become 2.5 s, so they cannot overlap.
                            if (hasFadeOut && i == cuts.size() - 1) {
                                fadeIn = Math.min((fadeInUs + fadeOutUs) / 2, dur / 2);
                            } else {
                                fadeIn = Math.min(fadeInUs, dur);
                            }
                        } else {
                            fadeIn = 0;
                        }

                        if (hasFadeOut && i == cuts.size() - 1) {
                            if (hasFadeIn && i == 0) {
                                fadeOut = Math.min((fadeInUs + fadeOutUs) / 2, dur / 2);
                            } else {
                                fadeOut = Math.min(fadeOutUs, dur);
                            }
                        } else {
                            fadeOut = 0;
                        }

                        // The fade lengths so far are in timeline time. The timing cache maps them
                        // to media positions, and subtracting the media start turns the fade-in
                        // into a media-time length.
                        fadeIn = cut.getTimingCache().getMediaTime(fadeIn);
                        fadeIn -= cut.getMediaStart();

                        // The fade-out length in media time is the distance from the media
                        // position of its timeline start to the piece's media end.
                        long out = cut.getTimingCache().getMediaTime(dur - fadeOut);
                        out = cut.getMediaEnd() - out;

                        // Replaces the piece's fade with one that keeps the old volume and places
                        // fade-in at the piece's media start and fade-out ending at its media end.
                        e.setAudioEffect(new FadeSettings(fs.getVolume(),
                                cut.getMediaStart(), fadeIn,
                                cut.getMediaEnd() - out, out));
                    }
                }
            }
        }

    }
}
