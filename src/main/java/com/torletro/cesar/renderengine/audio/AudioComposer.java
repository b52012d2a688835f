/*
 * Builds a gain table for the audio cuts of one segment. Each CutSegment whose cut holds
 * AudioMedia is mapped to a weight that defaults to 1.0 or is taken from effect gains. Items that
 * aren't CutSegments are skipped silently, and non-audio cuts are logged and skipped. A null
 * segment or a null item list yields null rather than an empty map.
 */
package com.torletro.cesar.renderengine.audio;

import android.util.Log;

import app.media.AudioMedia;
import app.media.Cut;
import app.media.CutSegment;
import app.media.Segment;
import app.media.SegmentItem;

import java.util.IdentityHashMap;
import java.util.Map;

class AudioComposer
{

    static Map<Cut, Double> collectCutWeights(Segment segment)
    {
        if (segment == null)
        {
            Log.e("AudioComposer", "getAudioRendererObjList: null segment");
            return null;
        } else if (segment.getItems() == null)
        {
            Log.e("AudioComposer", "getAudioRendererObjList: null segmentItemList");
            return null;
        }
        // Keys are compared by reference, so distinct but equal Cut objects get separate entries,
        // while the same instance seen twice keeps the later weight.
        Map<Cut, Double> weights = new IdentityHashMap<>();
        for (SegmentItem item : segment.getItems())
        {
            if (!(item instanceof CutSegment))
            {
                continue;
            }
            CutSegment cutSegment = (CutSegment) item;

            Cut cut = cutSegment.getCut();
            if (cut.getMedia() instanceof AudioMedia)
            {
                double weight = 1.0D;
                if (cutSegment.getEffects().size() > 0)
                {
                    // The cut's own first gain is multiplied in only when the segment item has
                    // effects. For example, item gain 0.5 and cut gain 0.8 give 0.4, while a cut
                    // gain without any item effects leaves 1.0.
                    weight = cutSegment.getEffects().get(0).getAudioEffect().getGain();
                    if (cut.getEffects() != null && cut.getEffects().size() > 0)
                        weight *= cut.getEffects().get(0).getAudioEffect().getGain();
                }
                weights.put(cut, weight);
                log("SegmentCut: weight: %.5f cut: %s", weight, cut);
            }
            else
            {
                Log.e("AudioComposer", "getAudioRendererObjList: cut.media is not MediaAudio... " + cut);
                continue;
            }
        }
        return weights;
    }

    static private void log(String message, Object... objects)
    {
        // Debug logging is disabled.
    }
}
