/*
 * Deserializes a TimelineTrack with a Gson whose TimelineUnit adapter handles each unit, then
 * applies two fix-ups in order. restoreVolume first fills the volume from an "audioGain" field or
 * a default when "volume" is absent. removeEmptyClips then drops zero-length clips from master and
 * audio tracks. Before it removes a zero-length video clip, it adjusts the post transition of the
 * preceding video clip to suit the neighbour that clip will now meet.
 */
package com.renvivel.ycvbeauty.movie.gsonadapter;

import app.layer.Transition;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renvivel.ycvbeauty.movie.gson.TimelineTrack;
import com.renvivel.ycvbeauty.movie.gson.TimelineUnit;
import com.renvivel.ycvbeauty.movie.gson.TimelineVideoClip;

import app.effect.EffectManager;

import app.media.timeline.TransitionInfo;

import java.lang.reflect.Type;

public class TimelineTrackDeserializer implements JsonDeserializer<TimelineTrack> {

    public final Gson gson;

    public TimelineTrackDeserializer() {
        final GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(TimelineUnit.class, new TimelineUnitDeserializer());
        gson = gsonBuilder.create();
    }

    @Override
    public TimelineTrack deserialize(JsonElement elem, Type ty, JsonDeserializationContext ctx) {
        final JsonObject obj = elem.getAsJsonObject();
        final TimelineTrack track = gson.fromJson(obj, TimelineTrack.class);
        restoreVolume(track, obj);
        removeEmptyClips(track);
        return track;
    }

    /**
     * Only master or audio tracks are changed; any other track is returned untouched.
     */
    public final void removeEmptyClips(TimelineTrack track) {
        if (!track.isMaster() && !track.isAudio()) {
            return;
        }

        // Walks from the last index down, so removing the current clip does not shift the indices
        // of clips still to be visited. It also means the clip at iClip + 1 has already been
        // checked and will stay.
        for(int iClip = track.getClipCount() - 1 ; iClip >= 0 ; --iClip) {
             final TimelineUnit timelineUnit = track.getClip(iClip);
            // Clips with a positive timeline duration are kept; a duration of zero or less leads
            // to removal.
            if (timelineUnit.getTLDurationUs() > 0) {
                continue;
            }

            // Empty units whose clip is not a video clip are removed without any transition
            // change.
            if (timelineUnit.getTimelineClip() instanceof TimelineVideoClip) {

                final TimelineUnit former = iClip - 1 >= 0 ? track.getClip(iClip - 1) : null;
                final TimelineUnit later = iClip + 1 < track.getClipCount() ? track.getClip(iClip + 1) : null;

                if (former != null && former.getTimelineClip() instanceof TimelineVideoClip) {

                    final TimelineVideoClip formerVideoClip = (TimelineVideoClip) former.getTimelineClip();
                    final Transition postTransition = formerVideoClip.getPostTransition();
                    if (postTransition != null) {
                        // When the empty clip is the last one, the preceding clip has nothing to
                        // transition into, so its post transition is cleared.
                        if (later == null) {
                            formerVideoClip.setPostTransition(null);
                            System.out.println("Reset former.postTransition to null");
                        } else if (!TransitionInfo.isNoTransition(postTransition.effect)) {
                            // A real transition is replaced by a fresh NoTransition effect lasting
                            // 2,000,000 us (2 s).
                            final Transition transition = new Transition(EffectManager.getEffect("private_", "NoTransition"));
                            transition.setDurationUs(2000000L);
                            formerVideoClip.setPostTransition(transition);
                            System.out.println("Reset former.postTransition to noTransition");
                        } else {
                            // An existing no-transition is resized to half of the smallest of 4 s
                            // and the two neighbours' timeline durations. For example, a former
                            // clip of 3,000,000 us and a later clip of 5,000,000 us give a minimum
                            // of 3,000,000, so the duration becomes 1,500,000 us.
                            final long postTransitionDurationUs = Math.min(4000000L, Math.min(former.getTLDurationUs(), later.getTLDurationUs()));
                            postTransition.setDurationUs(postTransitionDurationUs / 2);
                            System.out.println("Reset former.postTransition duration to " + (postTransitionDurationUs / 2));
                        }

                    }
                }
            }

            // Every branch reaching here removes the unit, whether or not a transition was
            // adjusted.
            track.removeClip(timelineUnit);
        }
    }

    public final void restoreVolume(TimelineTrack track, JsonObject obj) {
        // The volume is filled in only when the JSON has no "volume" key; an explicit value that
        // Gson already read is kept.
        final boolean shouldSetVolume = obj.get("volume") == null;
        if (!shouldSetVolume) {
            return;
        }

        final JsonElement audioGainElem = obj.get("audioGain");
        if (audioGainElem == null) {
            // With neither "volume" nor "audioGain" present, the track volume defaults to 0.25.
            track.setVolume(0.25f);
        } else {
            track.setVolume(audioGainElem.getAsFloat());
        }
    }

}
