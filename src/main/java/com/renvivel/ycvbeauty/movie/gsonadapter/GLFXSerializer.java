/*
 * Turns an Effect into a JSON object holding its name, its category, its script location under
 * "extra" and, when it has any, a "params" array of adjustable parameter values.
 * appendEffectParameters dispatches on each parameter's type to one add helper that returns the
 * value's JSON form. Int, boolean, float and selection values become primitives, a color becomes
 * an r/g/b/a object and a position becomes an x/y object. Every written entry carries name (the
 * uniform name), value and isLink (the hidden flag), the keys GLFXDeserializer reads back.
 */
package com.renvivel.ycvbeauty.movie.gsonadapter;

import cesar.params.BooleanParameter;
import cesar.params.ColorParameter;
import cesar.params.Effect;
import cesar.params.FloatParam;
import cesar.params.IntParam;
import cesar.params.Param;
import cesar.params.PositionParam;
import cesar.params.SelectionParam;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.List;

public class GLFXSerializer implements JsonSerializer<Effect> {

    public static void log(String s, Object... args) {
    }

    public static JsonElement addBooleanValue(BooleanParameter param) {
        boolean value = param.getValue();
        log("  addBooleanValue, value %b", value);
        return new JsonPrimitive(value);
    }

    /**
     * Writes each channel as an int primitive under r, g, b and a, the exact keys
     * restoreColorValue reads.
     */
    public static JsonElement addColorValue(ColorParameter param) {
        log("  addColorValue, value (R%d, G%d, B%d, A%d)", param.getAlpha(), param.getRed(), param.getGreen(), param.getBlue());
        JsonObject obj = new JsonObject();
        obj.add("r", new JsonPrimitive(param.getRed()));
        obj.add("g", new JsonPrimitive(param.getGreen()));
        obj.add("b", new JsonPrimitive(param.getBlue()));
        obj.add("a", new JsonPrimitive(param.getAlpha()));
        return obj;
    }

    public static JsonElement addFloatValue(FloatParam param) {
        float value = param.getValue();
        log("  addFloatValue, value %f", value);
        return new JsonPrimitive(value);
    }

    public static JsonElement addIntValue(IntParam param) {
        int value = param.getValue();
        log("  addIntValue, value %d", value);
        return new JsonPrimitive(value);
    }

    /**
     * Produces the x/y object that restorePositionValue expects, with both coordinates as float
     * primitives.
     */
    public static JsonElement addPositionValue(PositionParam param) {
        log("  addPositionValue, value (%f, %f)", param.getX(), param.getY());
        JsonObject obj = new JsonObject();
        obj.add("x", new JsonPrimitive(param.getX()));
        obj.add("y", new JsonPrimitive(param.getY()));
        return obj;
    }

    /**
     * Stores the selected option as its text rather than its index, so restoreSelectionValue finds
     * it again by string match even if the option order has changed.
     */
    public static JsonElement addSelectionValue(SelectionParam param) {
        String value = param.getSelected();
        log("  addSelectionValue, value %s", value);
        return new JsonPrimitive(value);
    }

    public static void appendEffectParameters(JsonObject obj, Effect fx) {
        List<Param> params = fx.getAdjustableParameters();
        // Only adjustable parameters are written; an empty list leaves "params" out entirely,
        // which restoreFxParameters treats as having no parameters.
        if (params.isEmpty()) {
            return; //no params
        }
        JsonArray pobj = new JsonArray();
        //foreach param
        for (Param p : params) {
            JsonElement jvalue = null;
            log("appendEffectParameters, Param %s", p.getUniformName());
            //add param with its value
            switch(p.getType()) {
                case INT:
                    IntParam ip = (IntParam)p;
                    jvalue = addIntValue(ip);
                    break;
                case BOOLEAN:
                    BooleanParameter bp = (BooleanParameter)p;
                    jvalue = addBooleanValue(bp);
                    break;
                case FLOAT:
                    FloatParam fp = (FloatParam)p;
                    jvalue = addFloatValue(fp);
                    break;
                case POSITION:
                    PositionParam pp = (PositionParam)p;
                    jvalue = addPositionValue(pp);
                    break;
                case COLOR:
                    ColorParameter clp = (ColorParameter)p;
                    jvalue = addColorValue(clp);
                    break;
                case SELECTION:
                    SelectionParam sp = (SelectionParam)p;
                    jvalue = addSelectionValue(sp);
                    break;
                default:
                    break;
            }
            // A type outside the six cases leaves jvalue null, so that parameter gets no entry at
            // all, not even its isLink flag.
            if (jvalue != null) {
                JsonObject jparam = new JsonObject();
                jparam.addProperty("name", p.getUniformName());
                jparam.add("value", jvalue);
                //add param hidden/link state
                jparam.addProperty("isLink", p.isHidden());
                pobj.add(jparam);
            }
        }
        // The array is attached only when at least one entry was written. For example, if every
        // adjustable parameter had an unhandled type, "params" is omitted rather than written
        // empty.
        if (pobj.size() > 0) {
            obj.add("params", pobj);
        }
    }

    @Override
    public JsonElement serialize(Effect fx, Type ty, JsonSerializationContext ctx) {
        JsonObject obj = new JsonObject();
        obj.addProperty("name", fx.getName());
        obj.addProperty("category", fx.getCategory());
        // "extra" is written on every call, and GLFXDeserializer reads it back as the script
        // location.
        obj.addProperty("extra", fx.getScriptLocation());
        log("serialize Fx %s, category %s", fx.getName(), fx.getCategory());
        //append effect parameters
        appendEffectParameters(obj, fx);
        return obj;
    }

}
