package com.mivefen.flashreplay.serialization;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import java.lang.reflect.Type;

/**
 * Bridges a Mojang {@link Codec} to a Gson {@link JsonSerializer}/{@link JsonDeserializer}, so types
 * that have a Codec can be written with Gson.
 *
 * <p>Uses {@link JsonOps#COMPRESSED}; encoding or decoding failures are reported as
 * {@link JsonParseException}.
 */
public final class CodecJsonTypeAdapter<T> implements JsonSerializer<T>, JsonDeserializer<T> {

    private final Codec<T> codec;

    public CodecJsonTypeAdapter(Codec<T> codec) {
        this.codec = codec;
    }

    /**
     * A decode error throws JsonParseException carrying the codec's message, which fails the
     * surrounding Gson read.
     */
    @Override
    public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return this.codec.parse(JsonOps.COMPRESSED, json).getOrThrow(JsonParseException::new);
    }

    /**
     * Encode errors are also raised as JsonParseException on this write side. Both directions use
     * COMPRESSED, so the output reads back with the same ops.
     */
    @Override
    public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context) {
        return this.codec.encodeStart(JsonOps.COMPRESSED, src).getOrThrow(JsonParseException::new);
    }
}
