package app.media4;

import app.media.timeline.Cut;
import app.media.timeline.VirtualCut;

import java.io.File;

/**
 * Maps a timeline position into a cut's media and tells whether a media path is missing.
 */
public final class SeekCalculator {

    private SeekCalculator() {
    }

    /**
     * The media time of the cut at timelineUs. A virtual cut shows one fixed frame. With
     * clampToCut the position stays inside the cut; with wrapLoop a looped cut repeats its media.
     * keepFrame returns the cut's own media start for a position before the cut.
     */
    public static long computeMediaSeek(Cut cut, long timelineUs, boolean keepFrame, boolean clampToCut, boolean wrapLoop) {
        if (cut instanceof VirtualCut) {
            return ((VirtualCut) cut).getFrameTime();
        }
        long offset = timelineUs - cut.getTimelineStart();
        if (offset < 0L && keepFrame) {
            return cut.getMediaStart();
        }
        if (clampToCut) {
            offset = Math.max(0L, Math.min(offset, cut.getTimelineEnd() - cut.getTimelineStart()));
        }
        long media = cut.getTimingCache().getMediaTime(offset);
        long length = cut.getMediaEnd() - cut.getMediaStart();
        if (wrapLoop && cut.isLooped() && length > 0L && media >= cut.getMediaEnd()) {
            media = cut.getMediaStart() + (media - cut.getMediaStart()) % length;
        }
        return media;
    }

    /**
     * True when path names a local file that is not there (callers then treat the media as not
     * loadable); content and other URIs are left to their resolver.
     */
    public static boolean isMissingLocalFile(String path) {
        if (path == null || path.isEmpty()) return true;
        if (path.startsWith("file://")) path = path.substring(7);
        if (!path.startsWith("/")) return false;
        return !new File(path).exists();
    }
}
