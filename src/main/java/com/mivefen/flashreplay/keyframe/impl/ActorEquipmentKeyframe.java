/*
 * Keyframe that snapshots an actor's look and loadout as an ActorIdentity and applies it through a
 * KeyframeChangeActorEquipment. The identity covers the skin source, a fixed-size inventory,
 * Curios slot arrays and Pehkui scale values. IDENTITY_CODEC flattens the identity into plain
 * fields: skinTypeOf and the other helper getters encode it, and identityFromCodec builds a new
 * ActorIdentity from those fields. Item stacks go through ItemStackJsonCodec, which uses the
 * registry-aware game codec while a client connection supplies a RegistryAccess, and a bare
 * id-and-count form otherwise. copy and the change methods all work from identity.copy(), and the
 * nested TypeAdapter lets Gson reuse CODEC.
 */
package com.mivefen.flashreplay.keyframe.impl;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.mivefen.flashreplay.actor.ActorIdentity;
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.KeyframeType;
import com.mivefen.flashreplay.keyframe.change.KeyframeChange;
import com.mivefen.flashreplay.keyframe.change.KeyframeChangeActorEquipment;
import com.mivefen.flashreplay.keyframe.interpolation.InterpolationType;
import com.mivefen.flashreplay.keyframe.types.ActorEquipmentKeyframeType;
import com.mojang.authlib.GameProfile;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Equipment snapshot: serializes the actor identity, including inventory, Curios and Pehkui scales.
 * <p>
 * Items are serialized with {@link #ITEMSTACK_CODEC}.
 */
public class ActorEquipmentKeyframe extends Keyframe {

    /**
     * Decoding fills exactly this many slots, indices 0 to 40, so ActorIdentity.inventory must
     * have at least 41 entries. A longer saved list is cut off, and a shorter one is padded with
     * empty stacks.
     */
    public static final int INVENTORY_SIZE = 41;

    // Skin marker values used in the serialized DTO.
    private static final int SKIN_NONE = 0;
    private static final int SKIN_PROFILE = 1;
    private static final int SKIN_FILE = 2;
    /**
     * These markers are stored as numbers, so changing any of them makes previously saved
     * skin_type values select a different branch in identityFromCodec.
     */
    private static final int SKIN_WARDROBE = 3;

    /**
     * This must stay above IDENTITY_CODEC. RecordCodecBuilder.create runs its builder immediately,
     * and static fields initialise in textual order, so a later declaration would not yet be set
     * when listOf() is called on it.
     */
    public static final Codec<ItemStack> ITEMSTACK_CODEC = new ItemStackJsonCodec();

    /**
     * Every field is optional with an empty default, so a partial identity object still decodes.
     * All skin fields are written regardless of skin_type, but decoding reads only the one that
     * skin_type selects. The inventory is written as a list in slot order.
     */
    public static final Codec<ActorIdentity> IDENTITY_CODEC = RecordCodecBuilder.create(
            instance -> instance.group(
                    Codec.INT.optionalFieldOf("skin_type", SKIN_NONE)
                            .forGetter(ActorEquipmentKeyframe::skinTypeOf),
                    Codec.STRING.optionalFieldOf("skin_name", "")
                            .forGetter(ActorEquipmentKeyframe::skinNameOf),
                    Codec.STRING.optionalFieldOf("skin_uuid", "")
                            .forGetter(ActorEquipmentKeyframe::skinUuidOf),
                    Codec.STRING.optionalFieldOf("skin_file", "")
                            .forGetter(id -> id.skinFilePath == null ? "" : id.skinFilePath),
                    Codec.STRING.optionalFieldOf("skin_wardrobe", "")
                            .forGetter(id -> id.wardrobeRef == null ? "" : id.wardrobeRef),
                    ITEMSTACK_CODEC.listOf().optionalFieldOf("inventory", List.of())
                            .forGetter(id -> List.of(id.inventory)),
                    Codec.unboundedMap(Codec.STRING, ITEMSTACK_CODEC.listOf())
                            .optionalFieldOf("curios", Map.of())
                            .forGetter(ActorEquipmentKeyframe::curiosListOf),
                    Codec.unboundedMap(Codec.STRING, Codec.FLOAT)
                            .optionalFieldOf("pehkui_scales", Map.of())
                            .forGetter(id -> id.pehkuiScales)
            ).apply(instance, ActorEquipmentKeyframe::identityFromCodec)
    );

    /**
     * The identity is the only required field. The type field is written as a fixed id and not
     * used on decode, and a missing interpolation_type becomes InterpolationType.getDefault().
     */
    public static final Codec<ActorEquipmentKeyframe> CODEC = RecordCodecBuilder.create(
            instance -> instance.group(
                    IDENTITY_CODEC.fieldOf("identity").forGetter(o -> o.identity),
                    Codec.STRING.optionalFieldOf("type")
                            .forGetter(o -> Optional.of("flashreplay:keyframe/actor_equipment")),
                    InterpolationType.CODEC.optionalFieldOf("interpolation_type")
                            .forGetter(o -> Optional.of(o.interpolationType()))
            ).apply(instance, ActorEquipmentKeyframe::fromCodec));

    /**
     * The constructors replace a null identity with a new empty ActorIdentity, so this field
     * starts non-null.
     */
    public ActorIdentity identity;


    public ActorEquipmentKeyframe(ActorIdentity identity) {
        this(identity, InterpolationType.getDefault());
    }

    public ActorEquipmentKeyframe(ActorIdentity identity, InterpolationType interpolationType) {
        this.identity = identity == null ? new ActorIdentity() : identity;
        interpolationType(interpolationType);
    }

    private static ActorEquipmentKeyframe fromCodec(ActorIdentity identity, Optional<String> keyframeType,
                                                    Optional<InterpolationType> interpolationType) {
        return new ActorEquipmentKeyframe(identity, interpolationType.orElseGet(InterpolationType::getDefault));
    }


    /**
     * One marker is chosen by precedence: profile, then file, then wardrobe. An identity with both
     * a game profile and a skin file path encodes as SKIN_PROFILE, so its file path is written to
     * the data but not restored on decode.
     */
    private static int skinTypeOf(ActorIdentity id) {
        if (id.gameProfile != null) return SKIN_PROFILE;
        if (id.skinFilePath != null) return SKIN_FILE;
        if (id.wardrobeRef != null) return SKIN_WARDROBE;
        return SKIN_NONE;
    }


    private static String skinNameOf(ActorIdentity id) {
        // A missing profile or name encodes as "", the same value the codec uses as its default.
        return id.gameProfile != null && id.gameProfile.name() != null ? id.gameProfile.name() : "";
    }


    private static String skinUuidOf(ActorIdentity id) {
        // The UUID is written in its standard string form and parsed back with UUID.fromString in
        // identityFromCodec.
        return id.gameProfile != null && id.gameProfile.id() != null
                ? id.gameProfile.id().toString() : "";
    }


    /**
     * Each Curios slot array becomes a list for the map codec, and identityFromCodec turns the
     * lists back into arrays.
     */
    private static Map<String, List<ItemStack>> curiosListOf(ActorIdentity id) {
        Map<String, List<ItemStack>> out = new HashMap<>();
        for (var e : id.curios.entrySet()) {
            out.put(e.getKey(), List.of(e.getValue()));
        }
        return out;
    }


    /**
     * The parameter order follows the eight fields grouped in IDENTITY_CODEC. The method starts
     * from a new ActorIdentity, so anything absent from the data keeps that class's defaults.
     */
    private static ActorIdentity identityFromCodec(int skinType,
                                                   String skinName,
                                                   String skinUuid,
                                                   String skinFile,
                                                   String skinWardrobe,
                                                   List<ItemStack> inventory,
                                                   Map<String, List<ItemStack>> curios,
                                                   Map<String, Float> pehkuiScales) {
        ActorIdentity id = new ActorIdentity();

        switch (skinType) {
            case SKIN_PROFILE -> {
                // A blank or malformed skin_uuid leaves the UUID null, and the profile is created
                // from the name alone instead of the whole keyframe failing to decode.
                UUID uuid = null;
                try {
                    if (!skinUuid.isBlank()) uuid = UUID.fromString(skinUuid);
                } catch (IllegalArgumentException ignored) {}
                id.setSkin(new GameProfile(uuid, skinName));
            }
            case SKIN_FILE -> {
                // A blank path or reference is skipped, which leaves the identity without a skin.
                if (!skinFile.isBlank()) id.setSkinFromFile(skinFile);
            }
            case SKIN_WARDROBE -> {
                if (!skinWardrobe.isBlank()) id.setSkinFromWardrobe(skinWardrobe);
            }
            default -> { /* no skin */ }
        }

        for (int i = 0; i < INVENTORY_SIZE; i++) {
            // Null entries and slots past the end of the saved list become ItemStack.EMPTY: a
            // three-item list fills slots 0 to 2 and leaves slots 3 to 40 empty.
            id.inventory[i] = (i < inventory.size() && inventory.get(i) != null)
                    ? inventory.get(i) : ItemStack.EMPTY;
        }

        for (var e : curios.entrySet()) {
            List<ItemStack> stacks = e.getValue();
            // Each Curios array takes the length of its saved list, and null entries are replaced
            // by empty stacks.
            ItemStack[] arr = new ItemStack[stacks.size()];
            for (int i = 0; i < stacks.size(); i++) {
                arr[i] = stacks.get(i) != null ? stacks.get(i) : ItemStack.EMPTY;
            }
            id.curios.put(e.getKey(), arr);
        }

        // The scales are added to the identity's existing map rather than replacing it.
        id.pehkuiScales.putAll(pehkuiScales);
        return id;
    }


    @Override
    public KeyframeType<?> keyframeType() {
        return ActorEquipmentKeyframeType.INSTANCE;
    }


    @Override
    public Keyframe copy() {
        // The copy gets identity.copy() rather than sharing this keyframe's identity object.
        return new ActorEquipmentKeyframe(identity.copy(), interpolationType());
    }


    @Override
    public KeyframeChange createChange() {
        // The change receives the result of identity.copy(), not the keyframe's own identity
        // field.
        return new KeyframeChangeActorEquipment(identity.copy());
    }


    @Override
    public KeyframeChange createSmoothInterpolatedChange(Keyframe start, Keyframe end, Keyframe after,
                                                         float beforeTime, float startTime,
                                                         float endTime, float afterTime, float amount) {
        // Equipment does not blend: both the smooth and Hermite variants ignore their timing and
        // neighbour arguments and return the same change as createChange.
        return createChange();
    }


    @Override
    public KeyframeChange createHermiteInterpolatedChange(Map<Float, Keyframe> points, float tick) {
        return createChange();
    }

    /**
     * Returns the {@link RegistryAccess} of the current client connection, or null when there is no connection
     * or it cannot be obtained; callers then fall back to a registry-free format.
     */
    @Nullable
    private static RegistryAccess clientRegistryAccess() {
        // Catching Throwable turns any failure, not only checked exceptions, into the null result.
        try {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft == null) return null;
            ClientPacketListener connection = minecraft.getConnection();
            if (connection == null) return null;
            return connection.registryAccess();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Item stack codec. With a client registry access available it delegates to
     * {@code ItemStack.OPTIONAL_CODEC} with registry-aware ops. Otherwise it falls back to a
     * minimal id+count reader/writer (components are dropped).
     */
    private static final class ItemStackJsonCodec implements Codec<ItemStack> {
        @Override
        public <T> DataResult<Pair<ItemStack, T>> decode(DynamicOps<T> ops, T input) {
            // The registry path is used only for map input. Other values, such as the empty value
            // that fallbackEncode writes for air, go to fallbackDecode, which reads them as an
            // empty stack.
            RegistryAccess access = clientRegistryAccess();
            if (access != null && ops.getMap(input).result().isPresent()) {
                RegistryOps<T> registryOps = RegistryOps.create(ops, access);
                return ItemStack.OPTIONAL_CODEC.decode(registryOps, input);
            }
            return fallbackDecode(ops, input);
        }

        @Override
        public <T> DataResult<T> encode(ItemStack input, DynamicOps<T> ops, T prefix) {
            // The registry codec is chosen whenever a connection exists, so the written layout
            // depends on whether a connection is present when the keyframe is saved.
            RegistryAccess access = clientRegistryAccess();
            if (access != null) {
                RegistryOps<T> registryOps = RegistryOps.create(ops, access);
                return ItemStack.OPTIONAL_CODEC.encode(input, registryOps, prefix);
            }
            return fallbackEncode(input, ops, prefix);
        }

        private static <T> DataResult<Pair<ItemStack, T>> fallbackDecode(DynamicOps<T> ops, T input) {
            // Air is written as an empty value. Anything that is not a map, has no valid id or names an
            // unknown item decodes as an empty stack instead of failing.
            DataResult<Map<T, T>> mapResult = ops.getMap(input).map(map -> {
                // Entries are copied into a HashMap so fields can be looked up by key. The lookup
                // relies on the keys' equals, which matches a key made by ops.createString with
                // the same text.
                Map<T, T> m = new HashMap<>();
                map.entries().forEach(entry -> m.put(entry.getFirst(), entry.getSecond()));
                return m;
            });
            if (mapResult.result().isEmpty()) {
                return DataResult.success(Pair.of(ItemStack.EMPTY, input));
            }
            Map<T, T> map = mapResult.result().get();

            T idValue = map.get(ops.createString("id"));
            if (idValue == null) {
                // Empty object or air-like object with no id -> empty.
                return DataResult.success(Pair.of(ItemStack.EMPTY, input));
            }

            Optional<String> idString = ops.getStringValue(idValue).result();
            if (idString.isEmpty()) {
                return DataResult.success(Pair.of(ItemStack.EMPTY, input));
            }
            Identifier id = Identifier.tryParse(idString.get());
            if (id == null) {
                return DataResult.success(Pair.of(ItemStack.EMPTY, input));
            }
            Item item = BuiltInRegistries.ITEM.getOptional(id).orElse(null);
            if (item == null) {
                return DataResult.success(Pair.of(ItemStack.EMPTY, input));
            }
            // The count defaults to 1 when it is absent or not a number, and it is then raised to
            // at least 1: a count of 0 or -3 gives a one-item stack, and 16 stays 16.
            int count = 1;
            T countValue = map.get(ops.createString("count"));
            if (countValue != null) {
                count = ops.getNumberValue(countValue).result()
                        .map(Number::intValue)
                        .orElse(1);
            }
            return DataResult.success(Pair.of(new ItemStack(item, Math.max(1, count)), input));
        }

        private static <T> DataResult<T> fallbackEncode(ItemStack input, DynamicOps<T> ops, T prefix) {
            // An empty or null stack is written as ops.empty(); decode treats that as a non-map
            // and reads it back as EMPTY.
            if (input == null || input.isEmpty()) {
                return DataResult.success(ops.empty());
            }
            Identifier id = BuiltInRegistries.ITEM.getKey(input.getItem());
            Map<T, T> map = new HashMap<>();
            // Only the registry id and the count are written, for example 16 stone as
            // {"id":"minecraft:stone","count":16}, so data components are not kept.
            map.put(ops.createString("id"), ops.createString(id.toString()));
            map.put(ops.createString("count"), ops.createInt(input.getCount()));
            return DataResult.success(ops.createMap(map));
        }
    }


    /**
     * Gson adapter that delegates to CODEC, so the item stacks inside also follow the connection
     * check in ItemStackJsonCodec. Codec errors surface as JsonParseException.
     */
    public static class TypeAdapter implements JsonSerializer<ActorEquipmentKeyframe>,
            JsonDeserializer<ActorEquipmentKeyframe> {
        @Override
        public ActorEquipmentKeyframe deserialize(JsonElement json, Type typeOfT,
                                                  JsonDeserializationContext context) throws JsonParseException {
            return CODEC.parse(JsonOps.INSTANCE, json).getOrThrow(JsonParseException::new);
        }

        @Override
        public JsonElement serialize(ActorEquipmentKeyframe src, Type typeOfSrc,
                                     JsonSerializationContext context) {
            return CODEC.encodeStart(JsonOps.INSTANCE, src).getOrThrow(JsonParseException::new);
        }
    }
}
