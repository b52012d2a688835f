/*
 * Deserializes a TimelineUnit through a Gson whose TimelineClip adapter selects the clip subclass,
 * then backfills the unit's user rotation from a "UserRotate" field nested in the "timelineClip"
 * object. The backfill happens only when the unit's rotation came out as 0 and its clip is a
 * TimelineVideoClip. Each missing piece of JSON makes restoreUserRotate return early, leaving the
 * unit as Gson built it.
 */
package com.renvivel.ycvbeauty.movie.gsonadapter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renvivel.ycvbeauty.movie.gson.TimelineClip;
import com.renvivel.ycvbeauty.movie.gson.TimelineUnit;
import com.renvivel.ycvbeauty.movie.gson.TimelineVideoClip;

import java.lang.reflect.Type;

public class TimelineUnitDeserializer implements JsonDeserializer<TimelineUnit> {

    public final Gson gson;

    public TimelineUnitDeserializer() {
        final GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(TimelineClip.class, new TimelineClipDeserializer());
        gson = gsonBuilder.create();
    }

    @Override
    public TimelineUnit deserialize(JsonElement elem, Type ty, JsonDeserializationContext ctx) {

        final JsonObject obj = elem.getAsJsonObject();

        final TimelineUnit unit = gson.fromJson(obj, TimelineUnit.class);

        restoreUserRotate(unit, obj);

        return unit;
    }

    /**
     * A non-zero rotation already set by Gson always wins, so this only fills in values that would
     * otherwise stay 0.
     */
    public final void restoreUserRotate(TimelineUnit unit, JsonObject obj) {

        final boolean shouldSetUserRotate = unit.getUserRotate() == 0;
        if (!shouldSetUserRotate) {
            return;
        }

        final boolean isVideoClip = unit.getTimelineClip() instanceof TimelineVideoClip;
        if (!isVideoClip) {
            return;
        }

        // getAsJsonObject throws ClassCastException if "timelineClip" is present but is not an
        // object.
        final JsonObject timelineClipObj = obj.getAsJsonObject("timelineClip");
        if (timelineClipObj == null) {
            return;
        }

        final JsonElement userRotateElem = timelineClipObj.get("UserRotate");
        if (userRotateElem == null) {
            return;
        }

        // For example, a stored "UserRotate" of 90 sets the unit's rotation from 0 to 90.
        unit.setUserRotate(userRotateElem.getAsInt());
    }
}
