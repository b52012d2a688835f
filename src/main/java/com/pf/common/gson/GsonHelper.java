/*
 * Supplies two shared Gson instances: one with default settings, and one whose String serializer
 * turns empty strings into JSON null. Gson omits null object fields unless serializeNulls is
 * enabled, so empty string fields drop out of the output.
 */
package com.pf.common.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public abstract class GsonHelper {

    public static final NoEmptyStringSerializer noEmptyStringSerializer = new NoEmptyStringSerializer();
    public static final Gson plainGson = new GsonBuilder().create();
    /**
     * Registered for String.class only, so the rule applies to String values and not to other
     * types.
     */
    public static final Gson noEmptyStringGson = new GsonBuilder().registerTypeAdapter(String.class, noEmptyStringSerializer).create();

    public static class NoEmptyStringSerializer implements JsonSerializer<String> {

        @Override
        public JsonElement serialize(final String src, final Type typeOfSrc, final JsonSerializationContext context) {
            // Returning null makes Gson write JSON null, so "" and null give the same output; a
            // string of one space is not empty and is still written.
            if (src == null || src.isEmpty()) {
                return null;
            }
            return new JsonPrimitive(src);
        }
    }
}
