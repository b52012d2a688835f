/*
 * Rebuilds an Effect from JSON by looking up an existing effect instance in EffectManager by
 * category and name, then writing saved parameter values into it, rather than constructing a new
 * object. deserialize finds the effect, applies the optional "extra" script location, then hands
 * the JSON to restoreFxParameters. restoreFxParameters walks the "params" array, looks up each
 * parameter by name on the effect and dispatches on its type to one restore helper. Each helper
 * parses the value shape GLFXSerializer writes: a primitive, an r/g/b/a object, an x/y object or
 * an option string.
 */
package com.renvivel.ycvbeauty.movie.gsonadapter;

import android.os.SystemClock;

import cesar.params.BooleanParameter;
import cesar.params.ColorParameter;
import cesar.params.Effect;
import cesar.params.FloatParam;
import cesar.params.IntParam;
import cesar.params.Param;
import cesar.params.PositionParam;
import cesar.params.SelectionParam;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.effect.EffectManager;

import java.lang.reflect.Type;

public class GLFXDeserializer implements JsonDeserializer<Effect>{

    public static void log(String s, Object... args) {
    }

    public static void restoreBooleanValue(BooleanParameter param, JsonElement elem) {
        boolean value = elem.getAsBoolean();
        log("  restoreBooleanValue, value %b", value);
        param.setValue(value);
    }

    public static void restoreFloatValue(FloatParam param, JsonElement elem) {
        float value = elem.getAsFloat();
        log("  restoreFloatValue, value %f", value);
        param.setValue(value);
    }

    /**
     * Expects an object with integer keys r, g, b and a; if any key is absent, get returns null
     * and the getAsInt call throws. Each key is read again when setting, so the logged and applied
     * values come from the same JSON numbers.
     */
    public static void restoreColorValue(ColorParameter param, JsonElement elem) {
        JsonObject obj = elem.getAsJsonObject();
        int r, g, b, a;
        r = obj.get("r").getAsInt();
        g = obj.get("g").getAsInt();
        b = obj.get("b").getAsInt();
        a = obj.get("a").getAsInt();
        log("  restoreColorValue, value (R%d, G%d, B%d, A%d)", r, g, b, a);
        param.setRed(obj.get("r").getAsInt());
        param.setGreen(obj.get("g").getAsInt());
        param.setBlue(obj.get("b").getAsInt());
        param.setAlpha(obj.get("a").getAsInt());
    }

    /**
     * Matches the saved option text against the parameter's current option list with equals and
     * sets the index of the first match. For example, options ["a", "b", "c"] with saved "b" gives
     * setIndex(1). If no option matches, the index is left as it was.
     */
    public static void restoreSelectionValue(SelectionParam param, JsonElement elem) {
        String selected = elem.getAsString();
        log("  restoreSelectionValue, value %s", selected);
        String[] options = param.getOptions();
        for (int i = 0; i < options.length; ++i) {
            String s = options[i];
            if (s.equals(selected)) {
                param.setIndex(i);
                break;
            }
        }
    }

    public static void restoreIntValue(IntParam param, JsonElement elem) {
        int value = elem.getAsInt();
        log("  restoreIntValue, value %d", value);
        param.setValue(value);
    }

    /**
     * Reads float x and y from an object in the shape written by GLFXSerializer.addPositionValue.
     */
    public static void restorePositionValue(PositionParam param, JsonElement elem) {
        JsonObject obj = elem.getAsJsonObject();
        float x, y;
        x = obj.get("x").getAsFloat();
        y = obj.get("y").getAsFloat();
        log("  restorePositionValue, value (%f, %f)", x, y);
        param.setX(obj.get("x").getAsFloat());
        param.setY(obj.get("y").getAsFloat());
    }

    /**
     * Returns without touching the effect when "params" is absent or is an empty array.
     */
    public static void restoreFxParameters(JsonObject obj, Effect fx) {
        JsonElement jparams = obj.get("params");
        if (jparams == null) {
            return; //no params
        }
        JsonArray jarray = jparams.getAsJsonArray();
        if (jarray == null || jarray.size() <= 0) {
            return;
        }
        //foreach param
        for(JsonElement param : jarray) {
            // Each array element must be a JSON object; any other element makes this cast throw
            // ClassCastException.
            JsonObject pobj = (JsonObject)param;
            String name = pobj.get("name").getAsString();
            //get param value
            JsonElement value = pobj.get("value");
            log("restoreFxParameters, Param %s", name);
            //find the param
            Param p = fx.getParameter(name);
            // Parameter types outside these six cases fall to default and keep their current
            // value, but their isLink flag below is still applied.
            switch(p.getType()) {
                case INT:
                    IntParam ip = (IntParam)p;
                    restoreIntValue(ip, value);
                    break;
                case BOOLEAN:
                    BooleanParameter bp = (BooleanParameter)p;
                    restoreBooleanValue(bp, value);
                    break;
                case FLOAT:
                    FloatParam fp = (FloatParam)p;
                    restoreFloatValue(fp, value);
                    break;
                case POSITION:
                    PositionParam pp = (PositionParam)p;
                    restorePositionValue(pp, value);
                    break;
                case COLOR:
                    ColorParameter clp = (ColorParameter)p;
                    restoreColorValue(clp, value);
                    break;
                case SELECTION:
                    SelectionParam sp = (SelectionParam)p;
                    restoreSelectionValue(sp, value);
                    break;
                default:
                    break;
            }

            //param hidden/link state
            JsonElement isLink = pobj.get("isLink");
            // "isLink" is optional; when it is absent, the parameter's hidden state is left
            // unchanged.
            if (isLink != null) {
                p.setHidden(isLink.getAsBoolean());
            }
        }
    }

    @Override
    public Effect deserialize(JsonElement elem, Type ty, JsonDeserializationContext ctx) {
        JsonObject obj = elem.getAsJsonObject();
        // "name" and "category" are required; a missing key makes get return null and getAsString
        // throw.
        String name = obj.get("name").getAsString();
        String category = obj.get("category").getAsString();
        log("deserialize Fx %s, category %s", name, category);
        Effect fx = null;
        // Polls every 20 ms while EffectManager is still loading and does not yet return this
        // effect. The loop ends when the effect is found or no load is running; then fx stays
        // null.
        do {
            fx = EffectManager.getEffect(category, name);
            // Waiting continues only while the lookup misses and EffectManager.initTask is
            // non-null; once initTask is null, the first miss ends the loop.
            boolean again = fx == null && EffectManager.initTask != null;
            if (again) {
                //wait for the effect to be loaded
                SystemClock.sleep(20);
            }
            if (!again) {
                break;
            }
        } while(true);
        // The script location is applied only when an effect was found and the JSON carries
        // "extra".
        if (fx != null && obj.has("extra")) {
            fx.setScriptLocation(obj.get("extra").getAsString());
        }
        restoreFxParameters(obj, fx);
        return fx;
    }

}
