/*
 * Builds, for one timeline segment, a map from each audio cut to the weight it is mixed at. Each
 * weight starts from the first effect volume of the SegmentCut that wraps the cut and is then
 * multiplied by the first effect volume of the cut itself. Items that are not SegmentCuts, or
 * whose media is not audio, are skipped. A null segment or a null effect list yields null rather
 * than an empty map.
 */
package app.audio;

import android.util.Log;

import app.fade.FadeSettings;
import app.media.timeline.Cut;
import app.media.timeline.Effect;
import app.media.timeline.MediaAudio;
import app.media.timeline.Segment;
import app.media.timeline.SegmentCut;
import app.media.timeline.SegmentItem;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public abstract class AudioComposerUtils {
    static final String TAG = "AudioComposer";

    public static Map getAudioCutWeights(Segment seg) {

        if (seg == null) {
            Log.e(TAG, "getAudioRendererObjList: null segment");
            return null;
        }
        if (seg.getEffects() == null) {
            Log.e(TAG, "getAudioRendererObjList: null segmentItemList");
            return null;
        }

        // Keyed by identity, so two cuts that compare equal still get separate entries.
        IdentityHashMap<Cut, Double> weightMap = new IdentityHashMap<>();

        for (SegmentItem item : (List<SegmentItem>) seg.getEffects()) {
            if (!(item instanceof SegmentCut)) {
                continue;
            }
            final SegmentCut segCut = (SegmentCut) item;
            final Cut cut = segCut.getCut();
            if (!(cut.getMedia() instanceof MediaAudio)) {
                Log.e(TAG, "getAudioRendererObjList: cut.media is not MediaAudio... " + cut);
                continue;
            }
            double weight = getSegmentWeight(segCut);
            // get weight from effect
            if (cut.getEffects() != null && cut.getEffects().size() > 0) {
                Effect effect = (Effect) (cut.getEffects().get(0));
                FadeSettings audioEffect = effect.getAudioEffect();
                double volume = audioEffect.getVolume();
                weight *= volume;
            }

            weightMap.put(cut, weight);
            logDebug("SegmentCut: weight: %.5f cut: %s", weight, cut);
        }

        return weightMap;
    }

    /**
     * Does nothing, so the format string and arguments are never evaluated into text.
     */
    public static void logDebug(String flag, Object... args) {
        // debug logging is disabled
    }

    /**
     * Returns 1.0 when the segment cut has no effects, otherwise the volume of its first effect.
     */
    public static double getSegmentWeight(SegmentCut seg) {
        double weight = 1.0;
        if (seg.getEffects().size() > 0) {
            Effect effect = (Effect) (seg.getEffects().get(0));
            FadeSettings audioEffect = effect.getAudioEffect();
            weight *= audioEffect.getVolume();
        }
        return weight;
    }
}
