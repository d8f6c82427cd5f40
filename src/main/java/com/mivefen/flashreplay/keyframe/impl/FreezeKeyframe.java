/*
 * Keeps one freeze keyframe: whether the world is frozen and a delay in ticks, clamped to 0..10
 * whenever a keyframe is built or edited. The codec and the Gson TypeAdapter read and write both
 * fields, with HOLD as the default interpolation type. The editor sends its edits through the
 * update callback. For playback nothing is blended: the smooth method returns the segment's start
 * keyframe, and the Hermite method returns the keyframe in effect at the given time.
 */
package com.mivefen.flashreplay.keyframe.impl;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.KeyframeType;
import com.mivefen.flashreplay.keyframe.change.KeyframeChange;
import com.mivefen.flashreplay.keyframe.change.KeyframeChangeFreeze;
import com.mivefen.flashreplay.keyframe.interpolation.InterpolationType;
import com.mivefen.flashreplay.keyframe.types.FreezeKeyframeType;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import imgui.lordbanana.ImGui;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.resources.language.I18n;

/**
 * Freezes or unfreezes the world. The delay (0..10 ticks) is how long the slowdown into the freeze
 * takes. A discrete state, so it always holds.
 */
public class FreezeKeyframe extends Keyframe {

    /**
     * The upper bound for delay, enforced in the constructor and again in the editor.
     */
    private static final int MAX_DELAY = 10;

    /**
     * Both values are read as Optionals so that fromCodec can supply the defaults, frozen false
     * and delay 0, but both are always written. The "type" string is always written and ignored on
     * read.
     */
    public static final Codec<FreezeKeyframe> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.BOOL.optionalFieldOf("frozen").forGetter(k -> Optional.of(k.frozen)),
            Codec.INT.optionalFieldOf("delay").forGetter(k -> Optional.of(k.delay)),
            Codec.STRING.optionalFieldOf("type").forGetter(k -> Optional.of("flashreplay:keyframe/freeze")),
            InterpolationType.CODEC.optionalFieldOf("interpolation_type").forGetter(k -> Optional.of(k.interpolationType())))
            .apply(instance, FreezeKeyframe::fromCodec));

    public boolean frozen;
    public int delay;

    /**
     * Unlike the other keyframes here, this one defaults to HOLD instead of
     * InterpolationType.getDefault().
     */
    public FreezeKeyframe(boolean frozen, int delay) {
        this(frozen, delay, InterpolationType.HOLD);
    }

    public FreezeKeyframe(boolean frozen, int delay, InterpolationType interpolationType) {
        this.frozen = frozen;
        // Any stored delay is forced into 0..10; a decoded 25 becomes 10 and a decoded -3 becomes
        // 0.
        this.delay = Math.max(0, Math.min(MAX_DELAY, delay));
        interpolationType(interpolationType);
    }

    /**
     * A missing interpolation_type becomes HOLD, matching the short constructor.
     */
    private static FreezeKeyframe fromCodec(Optional<Boolean> frozen, Optional<Integer> delay, Optional<String> ignoredType,
                                            Optional<InterpolationType> interpolationType) {
        return new FreezeKeyframe(frozen.orElse(false), delay.orElse(0), interpolationType.orElse(InterpolationType.HOLD));
    }

    @Override
    public KeyframeType<?> keyframeType() {
        return FreezeKeyframeType.INSTANCE;
    }

    @Override
    public Keyframe copy() {
        return new FreezeKeyframe(frozen, delay, interpolationType());
    }

    @Override
    public void renderEditKeyframe(Consumer<Consumer<Keyframe>> update) {
        // A click reports true, and the stored state becomes the opposite of the one drawn.
        if (ImGui.checkbox(I18n.get("flashreplay.frozen"), frozen)) {
            boolean proposed = !frozen;
            update.accept(k -> ((FreezeKeyframe) k).frozen = proposed);
        }
        int[] value = {delay};
        if (ImGuiHelper.scrubInt(I18n.get("flashreplay.delay"), value, 0.1f, 0, MAX_DELAY, "%d") && value[0] != delay) {
            // The control already limits the range, but the value is clamped again so that the
            // field stays within 0..10.
            int proposed = Math.max(0, Math.min(MAX_DELAY, value[0]));
            update.accept(k -> ((FreezeKeyframe) k).delay = proposed);
        }
        ImGuiHelper.tooltip(I18n.get("flashreplay.freeze_delay_tooltip"));
    }

    @Override
    public KeyframeChange createChange() {
        return new KeyframeChangeFreeze(frozen, delay);
    }

    @Override
    public KeyframeChange createSmoothInterpolatedChange(Keyframe start, Keyframe end, Keyframe after,
                                                         float tBefore, float tStart, float tEnd, float tAfter, float amount) {
        // Called on the keyframe before the segment; the segment's own start keyframe holds.
        return start.createChange();
    }

    /**
     * Walks every entry and keeps the last one, in the map's iteration order, whose time is at or
     * before the given time. With ascending keys 0, 20 and 40 and time 25, this gives the keyframe
     * at 20. If no key qualifies, this keyframe is used.
     */
    @Override
    public KeyframeChange createHermiteInterpolatedChange(Map<Float, Keyframe> keyframes, float time) {
        Keyframe held = this;
        for (Map.Entry<Float, Keyframe> entry : keyframes.entrySet()) {
            if (entry.getKey() <= time) {
                held = entry.getValue();
            }
        }
        return held.createChange();
    }

    /**
     * Lets Gson handle this class through CODEC with JsonOps. A decode or encode error message is
     * thrown as a JsonParseException.
     */
    public static class TypeAdapter implements JsonSerializer<FreezeKeyframe>, JsonDeserializer<FreezeKeyframe> {
        @Override
        public FreezeKeyframe deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return CODEC.parse(JsonOps.INSTANCE, json).getOrThrow(JsonParseException::new);
        }

        @Override
        public JsonElement serialize(FreezeKeyframe src, Type typeOfSrc, JsonSerializationContext context) {
            return CODEC.encodeStart(JsonOps.INSTANCE, src).getOrThrow(JsonParseException::new);
        }
    }
}
