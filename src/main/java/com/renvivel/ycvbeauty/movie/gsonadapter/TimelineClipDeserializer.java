/*
 * Picks the concrete TimelineClip subclass from the integer "type" field and deserializes the
 * whole object into it with a private Gson instance. In that instance, Effect fields go through
 * GLFXDeserializer. Title clips additionally get their Typeface rebuilt from the stored font path
 * after parsing.
 */
package com.renvivel.ycvbeauty.movie.gsonadapter;

import android.graphics.Typeface;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renvivel.ycvbeauty.movie.gson.TimelineAudioClip;
import com.renvivel.ycvbeauty.movie.gson.TimelineClip;
import com.renvivel.ycvbeauty.movie.gson.TimelineParticleClip;
import com.renvivel.ycvbeauty.movie.gson.TimelinePiPClip;
import com.renvivel.ycvbeauty.movie.gson.TimelineTitleClip;
import com.renvivel.ycvbeauty.movie.gson.TimelineVideoClip;

import cesar.params.Effect;

import java.lang.reflect.Type;

public class TimelineClipDeserializer implements JsonDeserializer<TimelineClip> {

    /**
     * Used for the concrete subclasses so that nested Effect values are read by GLFXDeserializer.
     */
    public final Gson gson;

    public TimelineClipDeserializer() {
        final GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Effect.class, new GLFXDeserializer());
        gson = gsonBuilder.create();
    }

    @Override
    public TimelineClip deserialize(JsonElement elem, Type ty, JsonDeserializationContext ctx) {
        TimelineClip ret = null;
        JsonObject obj = elem.getAsJsonObject();
        // "type" is required; a missing key makes get return null and getAsInt throw.
        int type = obj.get("type").getAsInt();
        // The codes map 1 to video, 2 to title, 4 to audio, 8 to PiP and 16 to particle; any other
        // value leaves ret null.
        switch (type) {
        case 1:
            ret = gson.fromJson(obj, TimelineVideoClip.class);
            break;
        case 4:
            ret = gson.fromJson(obj, TimelineAudioClip.class);
            break;
        case 2:
            ret = gson.fromJson(obj, TimelineTitleClip.class);
            //special logic for font;
            final TimelineTitleClip timelineTitleClip = (TimelineTitleClip) ret;
            Typeface typeface;
            final String fontPath = timelineTitleClip.getFontPath();
            // The marker "__DEFAULT__" selects the system default typeface without touching the
            // file system.
            if (fontPath.contentEquals("__DEFAULT__")) {
                typeface = Typeface.DEFAULT;
            } else {
                // If createFromFile throws a RuntimeException, for example because the font file
                // cannot be loaded, the clip falls back to Typeface.DEFAULT, so one bad font does
                // not stop the clip from loading.
                try {
                    typeface = Typeface.createFromFile(fontPath);
                } catch (RuntimeException e) {
                    typeface = Typeface.DEFAULT;
                }
            }
            timelineTitleClip.setTypeface(typeface);
            break;
        case 16:
            ret = gson.fromJson(obj, TimelineParticleClip.class);
            break;
        case 8:
            ret = gson.fromJson(obj, TimelinePiPClip.class);
            break;
        }
        return ret;
    }

}
