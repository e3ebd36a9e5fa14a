/*
 * Builds a Gson builder that passes JsonObject values through unchanged when reading and writing,
 * turns off HTML escaping, and handles only fields marked with Expose.
 */
package com.garletra.android.framework.types;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

public class JsonObjectAdapter {
    @SuppressWarnings("static-access")
    public static GsonBuilder GsonBuilder() {
        GsonBuilder gsonBuilder; 

        gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(JsonObject.class, new JsonDeserializer<JsonObject>() {
            @Override
            public JsonObject deserialize(final JsonElement json, final Type typeOfT,
                    final JsonDeserializationContext context) {
                // The element is returned as is, so a JSON array or primitive where a JsonObject
                // is expected fails this cast.
                return (JsonObject) json;
            }
        });

        // Registers the writing half for the same type, using the pass-through serializer in this
        // package.
        gsonBuilder.registerTypeAdapter(JsonObject.class, new MyJsonSerializer());
        gsonBuilder.disableHtmlEscaping();
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();

        return gsonBuilder;
    }
}
