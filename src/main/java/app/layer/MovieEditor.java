/*
 * Keeps a TimelineMovie model and builds render-ready media streams from it. Clip edits go through
 * insertClip and removeClipAt so that two counters of large video clips stay in step. Changes to
 * track order or the number of tracks call rebuildIndex so that lookups of track indexes by id
 * stay current. Builds walk the tracks and turn each one into a Group through LayerCreator. Video
 * and PiP tracks form the video stream, and tracks with audio form the audio stream, getting a
 * volume effect and sometimes a temporary repeat of their first clip. The movie is written to JSON
 * with Gson and read back by load, which restores the previous movie on any failure.
 */
package app.layer;

import app.layer2.AspectRatio;

import android.util.Log;

import app.fade.FadeSettings;
import app.media.timeline.Effect;
import app.media.timeline.Group;
import app.media.timeline.Layer;
import app.media.timeline.MediaStream;
import app.media.timeline.Movie;
import app.util.IoUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvivel.ycvbeauty.movie.gson.TimelineClip;
import com.renvivel.ycvbeauty.movie.gson.TimelineMovie;
import com.renvivel.ycvbeauty.movie.gson.TimelinePiPClip;
import com.renvivel.ycvbeauty.movie.gson.TimelineTrack;
import com.renvivel.ycvbeauty.movie.gson.TimelineUnit;
import com.renvivel.ycvbeauty.movie.gson.TimelineVideoClip;
import com.renvivel.ycvbeauty.movie.gsonadapter.GLFXSerializer;
import com.renvivel.ycvbeauty.movie.gsonadapter.TimelineTrackDeserializer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Wrapper around the dynamic {@link TimelineMovie} model.
 *
 * <p>Mutation is track/index based. Tracks are compiled into media streams
 * through {@link LayerCreator}.</p>
 *
 * <p>Track types: 1 master, 2 PiP, 4 audio, 255 overlay.</p>
 */
public class MovieEditor {
    public enum ExportScope {
        ALL,
        VIDEO,
        VIDEO_WITHOUT_PIP1_EFFECT,
        VIDEO_WITHOUT_PIP2_EFFECT
    }

    /**
     * Builds layers from tracks. It is used by buildTrack and the audio builds.
     */
    public final LayerCreator converter = new LayerCreator();
    public TimelineMovie movie;
    /**
     * Maps track ids to positions. It is only correct after rebuildIndex has run since the last
     * change to the track list.
     */
    public final TrackIndex trackIndex = new TrackIndex();
    /**
     * Counts only clips that isLargeVideoClip accepts: main video clips here and other media clips
     * in pipClipCount.
     */
    public volatile int videoClipCount = 0;
    public volatile int pipClipCount = 0;
    /**
     * The canvas size is passed to the PiP layer builder. It stays 0 until setCanvasSize is
     * called.
     */
    public int canvasWidth;
    public int canvasHeight;

    /** Starts with the five legacy tracks and no clips. */
    public MovieEditor() {
        initDefaultMovie();
    }

    public MovieEditor(boolean withDefaultTracks) {
        if (withDefaultTracks) {
            initDefaultMovie();
        } else {
            initEmptyMovie();
        }
    }

    public static MovieEditor createEmpty() {
        return new MovieEditor(false);
    }

    /**
     * Creates a movie with no tracks and indexes it, so every lookup by id fails until tracks are
     * added.
     */
    public final void initEmptyMovie() {
        movie = new TimelineMovie(0);
        movie.setVersion(20191001L);
        rebuildIndex();
    }

    public final void initDefaultMovie() {
        // The five tracks are added in this order because addLegacyTracks gives ids by position:
        // master, pip 1, music, pip 2, then the second audio track.
        movie = new TimelineMovie(5);
        movie.setVersion(20191001L);
        movie.addTrack(1);
        movie.addTrack(2);
        movie.addTrack(4);
        movie.addTrack(2);
        movie.addTrack(4);
        addLegacyTracks();
        rebuildIndex();
    }

    /** Replaces the dynamic timeline topology. Track ids must be non-empty and unique. */
    public void loadTracks(List<TrackSpec> trackSpecs) {
        movie.clearTracks();
        videoClipCount = 0;
        pipClipCount = 0;
        Set<String> uuids = new HashSet<>();
        for (TrackSpec spec : trackSpecs) {
            if (spec == null || spec.uuid == null || spec.uuid.isEmpty() || !uuids.add(spec.uuid)) {
                throw new IllegalArgumentException("Dynamic timeline track ids must be non-empty and unique");
            }
            movie.addTrack(spec.uuid, spec.type, spec.label, spec.isMaster, spec.isPip, spec.hasAudio,
                    spec.isVideo, spec.isLocked, spec.isHidden);
        }
        rebuildIndex();
    }

    /**
     * Keeps the tracks themselves, so the index needs no rebuild, but the counters are recomputed
     * from scratch.
     */
    public void clearAllTracks() {
        if (movie == null) return;
        for (int i = 0, n = movie.getTrackCount(); i < n; i++) {
            TimelineTrack track = movie.getTrack(i);
            if (track != null) track.clear();
        }
        recountClips();
    }

    /**
     * A missing track is ignored. Only clips change here, so the counters are recounted but the
     * index is not rebuilt.
     */
    public void clearTrack(int trackIndex) {
        TimelineTrack track = movie.getTrack(trackIndex);
        if (track != null) { track.clear(); recountClips(); }
    }

    /**
     * A negative atIndex appends after the last clip. Each inserted clip is counted at once so the
     * counters match the track contents.
     */
    public void insertClip(int trackIndex, int atIndex, TimelineUnit unit) {
        TimelineTrack track = movie.getTrack(trackIndex);
        track.addClip(unit, atIndex < 0 ? track.getClipCount() : atIndex);
        countClip(unit.getTimelineClip());
    }

    /**
     * Always targets the overlay track and creates it if needed. A unit the track already contains
     * is rejected with false, so the same unit is not added twice.
     */
    public boolean appendClip(TimelineUnit unit) {
        int trackIndex = getOverlayTrackIndex();
        if (trackContainsUnit(trackIndex, unit)) return false;
        insertClip(trackIndex, -1, unit);
        return true;
    }

    /**
     * Repeats the first clip of a track to fill the longest video track. Returns that clip,
     * or null if the track has no clip or the clip has no duration.
     */
    public final TimelineUnit repeatClipToFill(int trackIndex, boolean mute) {
        TimelineUnit source = getClip(trackIndex, 0);
        if (source == null) return null;
        clearTrack(trackIndex);
        final long videoDuration = getMaxVideoDuration();
        final long clipDuration = source.getTimelineClip().getClipDuration();
        // A clip without positive duration would never advance time, so it is put back alone and
        // null signals that nothing was repeated.
        if (clipDuration <= 0) {
            insertClip(trackIndex, -1, source);
            return null;
        }
        long time = 0;
        while (time < videoDuration) {
            TimelineUnit piece = source.copy();
            TimelineClip clip = piece.getTimelineClip();
            long pieceEnd = time + clipDuration;
            if (pieceEnd > videoDuration) {
                clip.setOutTimeUs(clip.getInTimeUs() + (videoDuration - time));
                pieceEnd = videoDuration;
            }
            piece.setBeginUs(time);
            piece.setEndUs(pieceEnd);
            piece.setMute(mute);
            insertClip(trackIndex, -1, piece);
            time = pieceEnd;
        }
        return source;
    }

    public void clearOverlayTrack() {
        int idx = findTrackIndexOfType(255);
        if (idx >= 0) clearTrack(idx);
    }

    /**
     * Removing a track shifts the indexes of later tracks, so the index is rebuilt. The counters
     * are recomputed because the overlay clips are gone.
     */
    public void removeOverlayTrack() {
        int idx = findTrackIndexOfType(255);
        if (idx >= 0) { movie.removeTrack(idx); rebuildIndex(); recountClips(); }
    }

    public void setCanvasSize(int w, int h) {
        canvasWidth = w;
        canvasHeight = h;
    }

    /**
     * The removed clip is subtracted from the counters only if the track returned one.
     */
    public TimelineUnit removeClipAt(int trackIndex, int clipIndex) {
        TimelineTrack track = movie.getTrack(trackIndex);
        TimelineUnit removed = track.removeClip(clipIndex);
        if (removed != null) {
            uncountClip(removed.getTimelineClip());
        }
        return removed;
    }

    public TimelineUnit getClip(int trackIndex, int clipIndex) {
        TimelineTrack track = movie.getTrack(trackIndex);
        return track == null ? null : track.getClip(clipIndex);
    }

    public int getClipCountOnTrack(int trackIndex) {
        TimelineTrack track = movie.getTrack(trackIndex);
        return track == null ? 0 : track.getClipCount();
    }

    /**
     * Returns the first track of that type in track order, or -1 if there is none.
     */
    public int findTrackIndexOfType(int type) {
        for (int i = 0; i < movie.getTrackCount(); i++) {
            TimelineTrack track = movie.getTrack(i);
            if (track != null && track.isOfType(type)) return i;
        }
        return -1;
    }

    /**
     * Only tracks that report video count, and the result is 0 when there are none.
     */
    public long getMaxVideoDuration() {
        long maxDuration = 0;
        for (int i = 0, n = movie.getTrackCount(); i < n; i++) {
            TimelineTrack track = movie.getTrack(i);
            if (track != null && track.hasVideo()) {
                maxDuration = Math.max(maxDuration, track.getTrackDuration());
            }
        }
        return maxDuration;
    }

    public final void rebuildIndex() {
        trackIndex.indexTracks(movie);
    }

    /**
     * The counters are reset first so that repeated recounts do not add up.
     */
    public final void recountClips() {
        videoClipCount = 0;
        pipClipCount = 0;
        for (int i = 0; i < movie.getTrackCount(); i++) {
            TimelineTrack track = movie.getTrack(i);
            countTrackClips(track);
        }
    }

    public final void countTrackClips(TimelineTrack track) {
        if (track == null || track.getClipCount() <= 0) return;
        for (int j = 0; j < track.getClipCount(); j++) {
            TimelineUnit unit = track.getClip(j);
            if (unit != null) {
                countClip(unit.getTimelineClip());
            }
        }
    }

    public final void countClip(TimelineClip clip) {
        if (!isLargeVideoClip(clip)) return;
        if (clip instanceof TimelineVideoClip) {
            videoClipCount++;
        } else {
            pipClipCount++;
        }
    }

    public final void uncountClip(TimelineClip clip) {
        if (!isLargeVideoClip(clip)) return;
        if (clip instanceof TimelineVideoClip) {
            videoClipCount--;
        } else {
            pipClipCount--;
        }
    }

    /**
     * Only clips of video media type are counted. A main video clip must exceed a fixed pixel
     * count, while a PiP clip counts with any positive area. For example, a 1280 by 720 clip is
     * counted as PiP but falls under the main-clip threshold. Other media clip classes never
     * count.
     */
    public static boolean isLargeVideoClip(TimelineClip clip) {
        if (!(clip instanceof MediaFileClip)) return false;
        MediaFileClip media = (MediaFileClip) clip;
        if (media.getMediaType() != MediaFileClip.MediaType.VIDEO) return false;
        int pixels = media.getWidth() * media.getHeight();
        return (clip instanceof TimelineVideoClip && pixels > 2088960)
                || (clip instanceof TimelinePiPClip && pixels > 0);
    }

    /**
     * VIDEO disables audio and excludes no track. The two PiP scopes also disable audio and
     * exclude one legacy PiP track by id. ALL, and any other value including null, enables audio
     * with no exclusion.
     */
    public final TrackSelection selectionForScope(ExportScope scope) {
        if (scope == ExportScope.VIDEO) return TrackSelection.none();
        if (scope == ExportScope.VIDEO_WITHOUT_PIP1_EFFECT) {
            return new TrackSelection(false, Collections.singleton("__legacy_pip_1__"));
        }
        if (scope == ExportScope.VIDEO_WITHOUT_PIP2_EFFECT) {
            return new TrackSelection(false, Collections.singleton("__legacy_pip_2__"));
        }
        return TrackSelection.all();
    }

    /**
     * True only for the first track of type 4. In the default layout index 2 qualifies and index 4
     * does not.
     */
    public final boolean isAudioTrackIndex(int idx) {
        return idx == findTrackIndexOfType(4);
    }

    public boolean isUseWholeAudioTrack() { return movie.getUseWholeAudioTrack(); }

    /**
     * Used after loading to tell files that carry track ids from files that do not.
     */
    public final boolean hasTrackUuids() {
        for (int i = 0; i < movie.getTrackCount(); i++) {
            TimelineTrack track = movie.getTrack(i);
            if (track != null && track.getUuid() != null && !track.getUuid().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** Describes one track for {@link #loadTracks(List)}. */
    public static final class TrackSpec {
        public final String uuid;
        public final int type;
        public final String label;
        public final boolean isMaster;
        public final boolean isPip;
        public final boolean hasAudio;
        public final boolean isVideo;
        public final boolean isLocked;
        public final boolean isHidden;
        public TrackSpec(String uuid, int type, String label, boolean isMaster, boolean isPip, boolean hasAudio, boolean isVideo, boolean isLocked, boolean isHidden) {
            this.uuid = uuid;
            this.type = type;
            this.label = label;
            this.isMaster = isMaster;
            this.isPip = isPip;
            this.hasAudio = hasAudio;
            this.isVideo = isVideo;
            this.isLocked = isLocked;
            this.isHidden = isHidden;
        }
    }

    /** Whether audio is exported, and which track ids are excluded from effects. */
    public static final class TrackSelection {
        public final boolean enabled;
        public final Set<String> excludedUuids;

        public TrackSelection(boolean enabled, Set<String> excludedUuids) {
            this.enabled = enabled;
            // The given set is copied, so later changes by the caller do not affect this
            // selection.
            this.excludedUuids = Collections.unmodifiableSet(new HashSet<>(excludedUuids));
        }

        public static TrackSelection all() {
            return new TrackSelection(true, Collections.<String>emptySet());
        }

        public static TrackSelection none() {
            return new TrackSelection(false, Collections.<String>emptySet());
        }

        /**
         * A track without an id is always treated as included.
         */
        public boolean isIncluded(String uuid) {
            return uuid == null || !excludedUuids.contains(uuid);
        }
    }

    public final void addLegacyTracks() {
        ensureLegacyTrack(0, "__legacy_master__", "master");
        ensureLegacyTrack(1, "__legacy_pip_1__", "pip");
        ensureLegacyTrack(2, "__legacy_audio_1__", "music");
        ensureLegacyTrack(3, "__legacy_pip_2__", "pip");
        ensureLegacyTrack(4, "__legacy_audio_2__", "textToSpeech");
    }

    /**
     * Slots that hold no track are skipped, so the ids only reach tracks that exist.
     */
    public final void ensureLegacyTrack(int index, String uuid, String label) {
        TimelineTrack track = movie.getTrack(index);
        if (track != null) track.ensureIdentity(uuid, label);
    }

    /** Converts a preset aspect ratio into explicit ratio width/height (aspect ratio 4). */
    public final void ensureAspectRatio() {
        // Nothing changes when the code is already 4 with a positive width and height. Otherwise
        // codes 0 to 3 map to fixed ratios, so code 2 becomes 9 by 16 and code 4. Any other code
        // keeps its stored width and height after passing them through AspectRatio.
        int aspectRatio = movie.getAspectRatio();
        int ratioWidth = movie.getRatioWidth();
        int ratioHeight = movie.getRatioHeight();
        if (ratioWidth <= 0 || ratioHeight <= 0 || aspectRatio != 4) {
            switch (aspectRatio) {
                case 0: ratioWidth = 16; ratioHeight = 9; break;
                case 1: ratioWidth = 4; ratioHeight = 3; break;
                case 2: ratioWidth = 9; ratioHeight = 16; break;
                case 3: ratioWidth = 3; ratioHeight = 4; break;
                default: {
                    AspectRatio normalized = new AspectRatio(ratioWidth, ratioHeight);
                    ratioWidth = normalized.width;
                    ratioHeight = normalized.height;
                    break;
                }
            }
            movie.setRatioWidth(ratioWidth);
            movie.setRatioHeight(ratioHeight);
            movie.setAspectRatio(4);
        }
    }

    public final void normalizeAfterLoad() {
        // Without any track id, the model is treated as the fixed five-track layout. Missing slots
        // 3 and 4 are filled before ids are given by position. The counters and index are
        // refreshed last so they see the final tracks.
        if (!hasTrackUuids()) {
            if (movie.getTrack(3) == null) movie.setTrack(3, new TimelineTrack(2));
            if (movie.getTrack(4) == null) movie.setTrack(4, new TimelineTrack(4));
            addLegacyTracks();
        }
        ensureAspectRatio();
        for (int i = 0, n = movie.getTrackCount(); i < n; i++) {
            TimelineTrack track = movie.getTrack(i);
            if (track != null) track.ensureLegacyCapabilities();
        }
        recountClips();
        rebuildIndex();
    }

    /** Ensures the movie has an overlay track and returns its index. Creates one if missing. */
    public int getOverlayTrackIndex() {
        int idx = findTrackIndexOfType(255);
        if (idx >= 0) return idx;
        // The new track is appended, so its index is the last one.
        movie.addTrack("__overlay__", 255, "overlay");
        rebuildIndex();
        return movie.getTrackCount() - 1;
    }

    /** Current ratio as an {@link AspectRatio}. */
    public AspectRatio getRatio() { return new AspectRatio(getRatioWidth(), getRatioHeight()); }

    public void setRatio(AspectRatio ratio) { setRatioWidth(ratio.width); setRatioHeight(ratio.height); }

    public int getRatioWidth() { return movie.getRatioWidth(); }

    public int getRatioHeight() { return movie.getRatioHeight(); }

    /**
     * A square ratio counts as landscape.
     */
    public boolean isPortrait() { return movie.getRatioWidth() < movie.getRatioHeight(); }

    public void setRatioWidth(int w) { movie.setRatioWidth(w); }

    public void setRatioHeight(int h) { movie.setRatioHeight(h); }

    public int getWidth() { return canvasWidth; }

    public int getHeight() { return canvasHeight; }

    /** Returns the duration of a track, 0 if there is no such track. */
    public long getTrackDuration(int trackIndex) {
        TimelineTrack track = movie.getTrack(trackIndex);
        return track == null ? 0 : track.getTrackDuration();
    }

    public String getTrackUuid(int trackIndex) {
        TimelineTrack track = movie.getTrack(trackIndex);
        return track == null ? null : track.getUuid();
    }

    public List<String> getTrackUuids() {
        List<String> uuids = new ArrayList<>(movie.getTrackCount());
        for (int i = 0; i < movie.getTrackCount(); i++) {
            TimelineTrack track = movie.getTrack(i);
            if (track != null) uuids.add(track.getUuid());
        }
        return Collections.unmodifiableList(uuids);
    }

    /**
     * Relies on the index being rebuilt after every change to the track list.
     */
    public int getTrackIndexByUuid(String uuid) {
        return trackIndex.indexOf(uuid);
    }

    public boolean trackContainsUnit(int trackIndex, TimelineUnit unit) {
        TimelineTrack track = movie.getTrack(trackIndex);
        return track != null && track.contains(unit);
    }

    // --- Convert: TimelineMovie → MediaStream (delegates to LayerCreator) ---

    public final MediaStream buildAllTracks()      { return buildTrackList(TrackSelection.all()); }

    /** Builds the video tracks; returns null if none produced a layer. */
    public final MediaStream buildTrackList(TrackSelection selection) {
        // Returns null instead of an empty stream when no track produced a group, and callers pass
        // that value on to Movie as it is.
        List<Group> groups = new ArrayList<>();
        for (int i = 0; i < movie.getTrackCount(); i++) {
            Group g = buildTrack(i, selection);
            if (g != null) groups.add(g);
        }
        return groups.size() > 0 ? new MediaStream(groups) : null;
    }

    /**
     * Tracks without video give no group. Master tracks use the video builder, while PiP and
     * overlay tracks use the PiP builder sized to the canvas. The PiP builder's flag is true
     * unless the selection excludes this track's id. Any other video track gives null.
     */
    public final Group buildTrack(int index, TrackSelection selection) {
        TimelineTrack t = movie.getTrack(index);
        if (t == null || !t.hasVideo()) return null;
        Layer layer;
        if (t.isMaster()) {
            layer = converter.buildTrack(t, LayerCreator.createVideoBuilder());
        } else if (t.isPiP() || t.isOfType(255)) {
            boolean isPip1 = selection.isIncluded(t.getUuid());
            layer = converter.buildTrack(t, LayerCreator.createPiPBuilder(canvasWidth, canvasHeight, isPip1));
        } else {
            return null;
        }
        if (layer == null) return null;
        Group g = new Group();
        g.setId(t.getUuid());
        g.setLayer(layer);
        return g;
    }

    public Group buildTrackByUuid(String uuid, TrackSelection selection) {
        return buildTrack(getTrackIndexByUuid(uuid), selection);
    }

    /**
     * Unlike the video build, this always returns a stream, possibly with no groups.
     */
    public final MediaStream buildAudioTracks(boolean keepBgm) {
        List<Group> groups = new ArrayList<>(movie.getTrackCount());
        for (int i = 0; i < movie.getTrackCount(); i++) {
            TimelineTrack track = movie.getTrack(i);
            if (track == null || !track.hasAudio()) continue;
            Group group = buildTrackAuto(i, keepBgm);
            if (group != null) groups.add(group);
        }
        return new MediaStream(groups);
    }

    public final Group buildTrackWithAudio(int trackIndex, boolean keepBgm) {
        TimelineTrack t = movie.getTrack(trackIndex);
        // A missing track passes false for the master flag.
        Layer layer = converter.buildTrack(t, LayerCreator.createAudioBuilder(t != null && t.isMaster(), keepBgm));
        return buildTrackWithVolume(t, layer);
    }

    /** Temporarily repeats the first audio track's clip to fill the video, then restores it. */
    public final Group buildTrackWithRepeat(int trackIndex, boolean keepBgm) {
        // Only the first audio track is repeated. Its clips are saved before repeatClipToFill,
        // because that call clears the track. The keepBgm value is also passed as the mute flag
        // for the copies. After building, the originals are reinserted through insertClip, so the
        // counters are restored along with the clips.
        TimelineTrack t = movie.getTrack(trackIndex);
        boolean repeat = isAudioTrackIndex(trackIndex);
        List<TimelineUnit> originals = new ArrayList<>();
        if (repeat) {
            for (int j = 0; j < getClipCountOnTrack(trackIndex); j++) originals.add(getClip(trackIndex, j));
        }
        TimelineUnit saved = repeat ? repeatClipToFill(trackIndex, keepBgm) : null;
        Layer layer = converter.buildTrack(t, LayerCreator.createAudioBuilder(t != null && t.isMaster(), keepBgm));
        Group group = buildTrackWithVolume(t, layer);
        // The track ends up holding its original clips again. The repeated copies are dropped
        // after the layer is built from them.
        if (!originals.isEmpty()) {
            clearTrack(trackIndex);
            for (TimelineUnit unit : originals) insertClip(trackIndex, -1, unit);
        }
        return group;
    }

    /** Auto-selects whole-track or repeat-fill strategy. */
    public final Group buildTrackAuto(int trackIndex, boolean keepBgm) {
        // The movie's whole-audio-track flag picks between the two strategies.
        return isUseWholeAudioTrack()
                ? buildTrackWithAudio(trackIndex, keepBgm)
                : buildTrackWithRepeat(trackIndex, keepBgm);
    }

    /**
     * The layer's effects are replaced with one audio effect that spans 0 to the track duration
     * and carries the track volume. A null layer gives null, so tracks that build no layer are
     * dropped.
     */
    public final Group buildTrackWithVolume(TimelineTrack track, Layer layer) {
        if (layer == null) return null;
        List<Effect> effectList = new ArrayList<>();
        Effect e = new Effect();
        e.setStartTime(0L);
        e.setEndTime(track.getTrackDuration());
        e.setAudioEffect(new FadeSettings(track.getVolume(), -1L, 0L, -1L, 0L));
        effectList.add(e);
        layer.setEffects(effectList);
        Group group = new Group();
        group.setId(track.getUuid());
        group.setLayer(layer);
        return group;
    }

    public final MediaStream buildAudioOrEmpty(boolean enabled, boolean keepBgm) {
        // A disabled selection gives an empty stream instead of null.
        if (!enabled) return new MediaStream();
        return buildAudioTracks(keepBgm);
    }

    public Movie buildExport(TrackSelection selection) {
        // Audio is built with keepBgm false. buildExportResult instead builds every track and
        // always includes audio.
        return new Movie(buildTrackList(selection), buildAudioOrEmpty(selection.enabled, false));
    }

    public Movie buildExportFor(ExportScope scope) {
        TrackSelection selection = selectionForScope(scope);
        return new Movie(buildTrackList(selection), buildAudioOrEmpty(selection.enabled, false));
    }

    public Movie buildExportResult(boolean keepBgm) {
        return new Movie(buildAllTracks(), buildAudioTracks(keepBgm));
    }

    // --- Serialization ---

    /** Removes the overlay track and serializes the movie. */
    public String toJsonWithFormat(boolean prettyPrint) {
        // The overlay track is removed from the movie itself, not just left out of the JSON, so
        // later edits need getOverlayTrackIndex to create a new one. Special float values such as
        // NaN are written instead of failing serialization.
        removeOverlayTrack();
        GsonBuilder builder = new GsonBuilder();
        if (prettyPrint) {
            builder.setPrettyPrinting();
        }
        return builder.registerTypeAdapter(cesar.params.Effect.class, new GLFXSerializer())
                .serializeSpecialFloatingPointValues()
                .create()
                .toJson(movie);
    }

    public String toJson2() {
        return toJsonWithFormat(false);
    }

    public void load(File file) {
        BufferedReader reader = null;
        // The current movie is kept so it can be put back if loading fails.
        TimelineMovie previous = this.movie;
        try {
            reader = new BufferedReader(new FileReader(file));
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(TimelineTrack.class, new TimelineTrackDeserializer())
                    .create();
            // Any parse or normalization exception is logged and the previous movie is restored.
            this.movie = gson.fromJson(reader, TimelineMovie.class);
            normalizeAfterLoad();
        } catch (Exception e) {
            Log.e("MovieEdit", "Parse failed from " + file, e);
            this.movie = previous;
            // The counters and index are rebuilt for the restored movie, since normalizeAfterLoad
            // may have changed them before it failed.
            recountClips();
            rebuildIndex();
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }
}
