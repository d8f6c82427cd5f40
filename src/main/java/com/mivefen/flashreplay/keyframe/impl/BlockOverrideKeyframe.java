/*
 * Holds a map from block positions to block states for one keyframe and serializes it as a list of
 * x, y, z, state entries. Reading rebuilds the map through setBlock, so a later entry at a
 * repeated position replaces the earlier one. Writing walks the map in insertion order.
 * Interpolation is fixed to HOLD, and every change-producing method returns null, so the keyframe
 * contributes nothing through the handler path.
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
import com.mivefen.flashreplay.keyframe.change.KeyframeChange;
import com.mivefen.flashreplay.keyframe.interpolation.InterpolationType;
import com.mivefen.flashreplay.keyframe.types.BlockOverrideKeyframeType;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * A set of block states placed at block positions from this keyframe's tick on. The keyframe only
 * carries the blocks; it yields no change of its own.
 */
public class BlockOverrideKeyframe extends Keyframe {

    /**
     * One map entry flattened into four fields; the state uses the game's block state codec.
     */
    private static final Codec<BlockEntry> ENTRY_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.fieldOf("x").forGetter(BlockEntry::x),
            Codec.INT.fieldOf("y").forGetter(BlockEntry::y),
            Codec.INT.fieldOf("z").forGetter(BlockEntry::z),
            BlockState.CODEC.fieldOf("state").forGetter(BlockEntry::state))
            .apply(instance, BlockEntry::new));

    /**
     * A missing blocks field reads as an empty keyframe; type and interpolation_type are written
     * but ignored on read.
     */
    public static final Codec<BlockOverrideKeyframe> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ENTRY_CODEC.listOf().optionalFieldOf("blocks", List.of()).forGetter(BlockOverrideKeyframe::entries),
            Codec.STRING.optionalFieldOf("type").forGetter(k -> Optional.of("flashreplay:keyframe/block_override")),
            InterpolationType.CODEC.optionalFieldOf("interpolation_type").forGetter(k -> Optional.of(k.interpolationType())))
            .apply(instance, BlockOverrideKeyframe::fromCodec));

    /**
     * Keyed by position, in insertion order; setting a block at a position replaces the one there.
     */
    public final Map<BlockPosKey, BlockState> blocks = new LinkedHashMap<>();

    public BlockOverrideKeyframe() {
        // This is routed through the overridden setter, which forces HOLD.
        interpolationType(InterpolationType.HOLD);
    }

    private static BlockOverrideKeyframe fromCodec(List<BlockEntry> entries, Optional<String> ignoredType,
                                                   Optional<InterpolationType> ignoredInterpolation) {
        BlockOverrideKeyframe keyframe = new BlockOverrideKeyframe();
        // For duplicate positions in the input, two entries at (1, 2, 3) leave only the later
        // state, kept at the map position of the first insertion.
        for (BlockEntry entry : entries) {
            keyframe.setBlock(entry.x(), entry.y(), entry.z(), entry.state());
        }
        return keyframe;
    }

    public void setBlock(int x, int y, int z, BlockState state) {
        // BlockPosKey is a record, so equal coordinates give equal keys and replace the existing
        // entry in place.
        blocks.put(new BlockPosKey(x, y, z), state);
    }

    private List<BlockEntry> entries() {
        // Presized to the map; a new list is built on every call made by the codec getter.
        List<BlockEntry> entries = new ArrayList<>(blocks.size());
        blocks.forEach((pos, state) -> entries.add(new BlockEntry(pos.x(), pos.y(), pos.z(), state)));
        return entries;
    }

    @Override
    public KeyframeType<?> keyframeType() {
        return BlockOverrideKeyframeType.INSTANCE;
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
        BlockOverrideKeyframe copy = new BlockOverrideKeyframe();
        // The map is new, but the same key records and BlockState instances are shared with this
        // keyframe.
        copy.blocks.putAll(blocks);
        return copy;
    }

    @Nullable
    @Override
    public KeyframeChange createChange() {
        return null;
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

    /**
     * Map key with equality by coordinates, supplied by the record.
     */
    public record BlockPosKey(int x, int y, int z) {
    }

    private record BlockEntry(int x, int y, int z, BlockState state) {
    }

    public static class TypeAdapter implements JsonSerializer<BlockOverrideKeyframe>, JsonDeserializer<BlockOverrideKeyframe> {
        @Override
        public BlockOverrideKeyframe deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return CODEC.parse(JsonOps.INSTANCE, json).getOrThrow(JsonParseException::new);
        }

        @Override
        public JsonElement serialize(BlockOverrideKeyframe src, Type typeOfSrc, JsonSerializationContext context) {
            return CODEC.encodeStart(JsonOps.INSTANCE, src).getOrThrow(JsonParseException::new);
        }
    }
}
