/*
 * Turns an audio file path into playback changes on the timeline. createChangeAt looks up the
 * decoded buffer and requests an asynchronous decode when none is cached. While the elapsed real
 * time is inside the file's duration, it emits a play change with that offset.
 * getCustomWidthInTicks converts the same duration into timeline ticks, so the keyframe is as wide
 * as the sound once loaded. Interpolation is pinned to HOLD by both the getter and the setter, and
 * the codec and Gson adapter persist only the path.
 */
package com.mivefen.flashreplay.keyframe.impl;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.KeyframeType;
import com.mivefen.flashreplay.keyframe.audio.AudioTimelineRealtimePolicy;
import com.mivefen.flashreplay.keyframe.change.KeyframeChange;
import com.mivefen.flashreplay.keyframe.change.KeyframeChangePlayAudio;
import com.mivefen.flashreplay.keyframe.interpolation.InterpolationType;
import com.mivefen.flashreplay.keyframe.types.AudioKeyframeType;
import com.mivefen.flashreplay.sound.FlashReplayAudioBuffer;
import com.mivefen.flashreplay.sound.FlashReplayAudioManager;
import com.mivefen.flashreplay.state.RealTimeMapping;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.lang.reflect.Type;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

/**
 * An imported audio file that starts playing at this keyframe's tick and covers the timeline for
 * its length in real time. While the file is still being decoded the keyframe has no width and
 * plays nothing.
 */
public class AudioKeyframe extends Keyframe {

    /**
     * The type and interpolation fields are written so the JSON matches the other keyframes, but
     * fromCodec ignores them on read; a missing path decodes to a keyframe with a null path.
     */
    public static final Codec<AudioKeyframe> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.optionalFieldOf("path").forGetter(k -> Optional.ofNullable(k.path).map(Path::toString)),
            Codec.STRING.optionalFieldOf("type").forGetter(k -> Optional.of("flashreplay:keyframe/audio")),
            InterpolationType.CODEC.optionalFieldOf("interpolation_type").forGetter(k -> Optional.of(k.interpolationType())))
            .apply(instance, AudioKeyframe::fromCodec));

    @Nullable
    public Path path;

    public AudioKeyframe(@Nullable Path path) {
        this.path = path;
        // This goes through the overridden setter, which stores HOLD whatever value is passed.
        interpolationType(InterpolationType.HOLD);
    }

    private static AudioKeyframe fromCodec(Optional<String> path, Optional<String> ignoredType, Optional<InterpolationType> ignoredInterpolation) {
        return new AudioKeyframe(path.map(AudioKeyframe::pathOrNull).orElse(null));
    }

    @Nullable
    private static Path pathOrNull(String path) {
        try {
            // A blank string, or one the file system rejects, becomes null instead of failing the
            // whole parse, so a bad path loads as a keyframe that plays nothing.
            return path.isBlank() ? null : Path.of(path);
        } catch (InvalidPathException ignored) {
            return null;
        }
    }

    @Override
    public KeyframeType<?> keyframeType() {
        return AudioKeyframeType.INSTANCE;
    }

    @Override
    public InterpolationType interpolationType() {
        return InterpolationType.HOLD;
    }

    @Override
    public void interpolationType(InterpolationType value) {
        super.interpolationType(InterpolationType.HOLD);
    }

    @Override
    public Keyframe copy() {
        return new AudioKeyframe(path);
    }

    @Nullable
    private FlashReplayAudioBuffer loadedBuffer() {
        if (path == null) {
            return null;
        }
        FlashReplayAudioBuffer buffer = FlashReplayAudioManager.getBufferIfPresent(path);
        return buffer == null || buffer == FlashReplayAudioBuffer.EMPTY ? null : buffer;
    }

    /**
     * Without a position on the timeline there is nothing to play.
     */
    @Nullable
    @Override
    public KeyframeChange createChange() {
        return null;
    }

    /**
     * Plays from the real-time seconds elapsed since the keyframe's tick, until the file ends.
     */
    @Nullable
    @Override
    public KeyframeChange createChangeAt(int keyframeTick, float tick, @Nullable RealTimeMapping realTimeMapping) {
        if (path == null) {
            return null;
        }
        FlashReplayAudioBuffer buffer = FlashReplayAudioManager.getBufferIfPresent(path);
        // Null means the file is not decoded yet: a decode is requested and nothing plays until a
        // later call finds the buffer cached.
        if (buffer == null) {
            FlashReplayAudioManager.requestBufferAsync(path);
            return null;
        }
        // EMPTY marks a file without usable audio, so this keyframe stays silent and this call
        // makes no new request.
        if (buffer == FlashReplayAudioBuffer.EMPTY) {
            return null;
        }
        float seconds = AudioTimelineRealtimePolicy.elapsedSeconds(keyframeTick, tick, realTimeMapping);
        // Once the elapsed time reaches the file's length the keyframe stops contributing; for
        // example, a 3 s file at 4 s elapsed yields null.
        if (seconds >= buffer.durationInSeconds()) {
            return null;
        }
        // The keyframe tick is passed along with the offset into the file.
        return new KeyframeChangePlayAudio(buffer, keyframeTick, seconds);
    }

    @Nullable
    @Override
    public KeyframeChange createSmoothInterpolatedChange(Keyframe start, Keyframe end, Keyframe after,
                                                         float tBefore, float tStart, float tEnd, float tAfter, float amount) {
        return null;
    }

    @Nullable
    @Override
    public KeyframeChange createHermiteInterpolatedChange(Map<Float, Keyframe> keyframes, float time) {
        return null;
    }

    @Override
    public float getCustomWidthInTicks(int startTick, @Nullable RealTimeMapping realTimeMapping) {
        FlashReplayAudioBuffer buffer = loadedBuffer();
        // The width is zero until the buffer is loaded; then the duration in seconds is mapped to
        // ticks from startTick through the real-time mapping.
        return buffer == null ? 0 : AudioTimelineRealtimePolicy.durationTimelineTicks(startTick, buffer.durationInSeconds(), realTimeMapping);
    }

    public static class TypeAdapter implements JsonSerializer<AudioKeyframe>, JsonDeserializer<AudioKeyframe> {
        @Override
        public AudioKeyframe deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Codec errors surface as JsonParseException, carrying the codec's message.
            return CODEC.parse(JsonOps.INSTANCE, json).getOrThrow(JsonParseException::new);
        }

        @Override
        public JsonElement serialize(AudioKeyframe src, Type typeOfSrc, JsonSerializationContext context) {
            return CODEC.encodeStart(JsonOps.INSTANCE, src).getOrThrow(JsonParseException::new);
        }
    }
}
