/*
 * Serializes a JsonObject by returning the same tree unchanged, ignoring the type and context;
 * JsonObjectAdapter registers it for JsonObject.
 */
package com.garletra.android.framework.types;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

class MyJsonSerializer implements JsonSerializer<JsonObject> {
    @Override
    public JsonElement serialize(JsonObject src, Type typeOfSrc, JsonSerializationContext context) {
        return src;
    }             
}
