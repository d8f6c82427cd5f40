/*
 * Writes enum-backed ComboOption values as their constant name and reads them back by matching a
 * JSON string against the target enum's constants. Both directions throw JsonParseException on
 * anything they cannot map, so the enclosing Gson call fails.
 */
package com.mivefen.flashreplay.serialization;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.mivefen.flashreplay.combo_options.ComboOption;

import java.lang.reflect.Type;
import java.util.Locale;

public final class ComboOptionTypeAdapter implements JsonSerializer<ComboOption>, JsonDeserializer<ComboOption> {
    @Override
    public JsonElement serialize(ComboOption source, Type typeOfSource, JsonSerializationContext context) {
        if (source instanceof Enum<?> enumSource) {
            return new JsonPrimitive(enumSource.name());
        }

        // Only enum implementations can be named, so any other ComboOption aborts serialization.
        throw new JsonParseException("Combo option is not an enum: " + source.getClass().getName());
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public ComboOption deserialize(JsonElement json, Type typeOfTarget, JsonDeserializationContext context)
            throws JsonParseException {
        // The target must be a raw enum Class; a parameterized Type or a non-enum class fails
        // before the value is read.
        if (!(typeOfTarget instanceof Class<?> targetClass) || !targetClass.isEnum()) {
            throw new JsonParseException("Combo option target is not an enum: " + typeOfTarget.getTypeName());
        }

        String value = json.getAsString();

        // Constants are tried in declaration order, and each accepts an exact or case-insensitive
        // match, so "high" or "High" both resolve to a constant named HIGH.
        for (Object constant : targetClass.getEnumConstants()) {
            Enum<?> enumConstant = (Enum<?>) constant;
            if (enumConstant.name().equals(value)
                    || enumConstant.name().toLowerCase(Locale.ROOT)
                    .equals(value.toLowerCase(Locale.ROOT))) {
                return (ComboOption) constant;
            }
        }

        throw new JsonParseException("Unknown combo option " + value + " for " + targetClass.getName());
    }
}
