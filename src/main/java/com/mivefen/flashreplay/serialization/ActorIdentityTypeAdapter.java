/*
 * Converts an actor identity to and from a JSON object for Gson. Only the fields that are set are
 * written, and each section is read independently, so one bad section cannot fail the whole read.
 * serialize and deserialize share private helper pairs: the profile pair maps a GameProfile to id,
 * name and properties, and the stack pair maps an ItemStack to a registry id plus a count that is
 * omitted when it is 1. isStringMember gates every string read. Malformed pieces are logged and
 * skipped, or become empty stacks.
 */
package com.mivefen.flashreplay.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.mivefen.flashreplay.actor.ActorIdentity;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.PropertyMap;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Explicit, lenient Gson adapter for {@link ActorIdentity}.
 *
 * <p>It carries an optional {@code GameProfile} and skin, wardrobe and cape references. The
 * GameProfile is encoded as a plain object — {@code id} as a string UUID, {@code name} as a
 * string, and the {@code PropertyMap} delegated to the context's {@link PropertyMap} adapter.
 *
 * <p>The inventory is a sparse {@code {"slot": {"id": <item>, "count": n}}} map (only non-empty
 * slots). Each stack is written as a registry id + count, so no {@code ItemStack} Codec is needed.
 * Decoding is lenient: unknown item ids become empty stacks, a bad UUID drops just that field, and
 * malformed entries are skipped. An absent inventory leaves the identity without equipment.
 */
public final class ActorIdentityTypeAdapter implements JsonSerializer<ActorIdentity>, JsonDeserializer<ActorIdentity> {

    private static final Logger LOGGER = LoggerFactory.getLogger("flashreplay/actor-identity");

    @Override
    public JsonElement serialize(ActorIdentity src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject out = new JsonObject();
        // A null identity serializes as an empty object, which deserialize turns back into a fresh
        // default ActorIdentity.
        if (src == null) {
            return out;
        }
        // Profile, skin file and wardrobe ref are all written when set. deserialize reads only the
        // first present of gameProfile, skinFilePath and wardrobeRef, so the lower-priority ones
        // are lost on a round trip when a profile exists.
        if (src.gameProfile != null) {
            out.add("gameProfile", serializeProfile(src.gameProfile, context));
        }
        if (src.skinFilePath != null) {
            out.addProperty("skinFilePath", src.skinFilePath);
        }
        if (src.wardrobeRef != null) {
            out.addProperty("wardrobeRef", src.wardrobeRef);
        }
        if (src.capeFilePath != null) {
            out.addProperty("capeFilePath", src.capeFilePath);
        }
        if (src.inventory != null) {
            JsonObject inventory = new JsonObject();
            // Slots are keyed by their array index as a decimal string, and empty stacks are
            // omitted. For example, 16 stone at index 3 becomes "3": {"id": "minecraft:stone",
            // "count": 16}, while an empty index 0 leaves no key.
            for (int i = 0; i < src.inventory.length; i++) {
                JsonElement stack = serializeStack(src.inventory[i]);
                if (stack != null) {
                    inventory.add(Integer.toString(i), stack);
                }
            }
            // An inventory with no non-empty slots writes no member at all, which decodes the same
            // as an absent one.
            if (inventory.size() > 0) {
                out.add("inventory", inventory);
            }
        }
        // Curios / Accessories equipment slots (per slot-type identifier). Empty slots are kept
        // (as null) so slot indices round-trip; the object is omitted when it has no entries.
        if (src.curios != null && !src.curios.isEmpty()) {
            JsonObject curios = new JsonObject();
            for (Map.Entry<String, ItemStack[]> e : src.curios.entrySet()) {
                if (e.getKey() == null || e.getValue() == null) {
                    continue;
                }
                JsonArray slot = new JsonArray();
                for (ItemStack stack : e.getValue()) {
                    JsonElement encoded = serializeStack(stack);
                    // For example, [sword, empty, ring] is written as [{...}, null, {...}] and
                    // decoded back to three entries with EMPTY in the middle.
                    slot.add(encoded == null ? JsonNull.INSTANCE : encoded);
                }
                curios.add(e.getKey(), slot);
            }
            if (curios.size() > 0) {
                out.add("curios", curios);
            }
        }
        // Pehkui whole-character scale (scale type identifier -> value). Omitted when empty.
        if (src.pehkuiScales != null && !src.pehkuiScales.isEmpty()) {
            JsonObject scales = new JsonObject();
            for (Map.Entry<String, Float> e : src.pehkuiScales.entrySet()) {
                if (e.getKey() == null || e.getValue() == null) {
                    continue;
                }
                scales.addProperty(e.getKey(), e.getValue());
            }
            if (scales.size() > 0) {
                out.add("pehkuiScales", scales);
            }
        }
        return out;
    }

    @Override
    public ActorIdentity deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        ActorIdentity identity = new ActorIdentity();
        // Non-object input, including JsonNull, yields a default identity rather than an
        // exception.
        if (json == null || !json.isJsonObject()) {
            return identity;
        }
        JsonObject obj = json.getAsJsonObject();

        // The branch is chosen only by gameProfile being an object. A profile object with neither
        // a usable id nor a name leaves gameProfile unset, yet still blocks the skin and wardrobe
        // fallbacks.
        if (obj.has("gameProfile") && obj.get("gameProfile").isJsonObject()) {
            GameProfile profile = deserializeProfile(obj.getAsJsonObject("gameProfile"), context);
            if (profile != null) {
                identity.gameProfile = profile;
            }
        } else if (isStringMember(obj, "skinFilePath")) {
            // Skin file fallback: only read when no profile was recorded.
            identity.skinFilePath = obj.get("skinFilePath").getAsString();
        } else if (isStringMember(obj, "wardrobeRef")) {
            // Wardrobe-item id: only read when neither a profile nor a skin file is present.
            identity.wardrobeRef = obj.get("wardrobeRef").getAsString();
        }

        if (isStringMember(obj, "capeFilePath")) {
            identity.capeFilePath = obj.get("capeFilePath").getAsString();
        }

        if (obj.has("inventory") && obj.get("inventory").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : obj.getAsJsonObject("inventory").entrySet()) {
                int index;
                try {
                    // Keys are the decimal indices written by serialize; a key like "offhand" is
                    // logged and skipped.
                    index = Integer.parseInt(e.getKey());
                } catch (NumberFormatException ex) {
                    LOGGER.warn("Skipping actor inventory slot with non-int key '{}'", e.getKey());
                    continue;
                }
                // Indices outside the identity's inventory array, such as -1 or one equal to its
                // length, are ignored without a warning.
                if (index < 0 || index >= identity.inventory.length) {
                    continue;
                }
                ItemStack stack = deserializeStack(e.getValue());
                identity.inventory[index] = stack;
            }
        }

        // Curios / Accessories equipment slots (per slot-type identifier).
        if (obj.has("curios") && obj.get("curios").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e
                    : obj.getAsJsonObject("curios").entrySet()) {
                if (e.getKey() == null || e.getValue() == null || !e.getValue().isJsonArray()) {
                    continue;
                }
                JsonArray arr = e.getValue().getAsJsonArray();
                // The array takes the JSON array's length, so null or malformed elements become
                // EMPTY placeholders instead of shifting later slots.
                ItemStack[] slot = new ItemStack[arr.size()];
                for (int i = 0; i < arr.size(); i++) {
                    slot[i] = deserializeStack(arr.get(i));
                }
                identity.curios.put(e.getKey(), slot);
            }
        }

        // Pehkui whole-character scale.
        if (obj.has("pehkuiScales") && obj.get("pehkuiScales").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e
                    : obj.getAsJsonObject("pehkuiScales").entrySet()) {
                // Only primitives are tried. getAsFloat throws NumberFormatException for a string
                // like "big" or a boolean, which skips just that key.
                if (e.getKey() == null || e.getValue() == null || !e.getValue().isJsonPrimitive()) {
                    continue;
                }
                try {
                    identity.pehkuiScales.put(e.getKey(), e.getValue().getAsFloat());
                } catch (NumberFormatException ex) {
                    LOGGER.warn("Skipping actor pehkui scale '{}' with non-numeric value", e.getKey());
                }
            }
        }
        return identity;
    }

    private static JsonElement serializeProfile(GameProfile profile, JsonSerializationContext context) {
        JsonObject out = new JsonObject();
        // id and name are each optional, mirroring deserializeProfile, which needs at least one of
        // them.
        if (profile.id() != null) {
            out.addProperty("id", profile.id().toString());
        }
        if (profile.name() != null) {
            out.addProperty("name", profile.name());
        }
        PropertyMap props = profile.properties();
        if (props != null && !props.isEmpty()) {
            // Delegate to the context's PropertyMap adapter so signed textures round-trip.
            out.add("properties", context.serialize(props, PropertyMap.class));
        }
        return out;
    }

    private static GameProfile deserializeProfile(JsonObject obj, JsonDeserializationContext context) {
        UUID id = null;
        // An id that is not a JSON string is ignored silently, while a string that UUID.fromString
        // rejects is logged. Either way the profile can still be built from the name alone.
        if (isStringMember(obj, "id")) {
            try {
                id = UUID.fromString(obj.get("id").getAsString());
            } catch (IllegalArgumentException ex) {
                LOGGER.warn("Skipping actor gameProfile id with invalid UUID '{}'", obj.get("id").getAsString());
            }
        }
        String name = isStringMember(obj, "name") ? obj.get("name").getAsString() : null;
        if (id == null && name == null) {
            return null;
        }
        GameProfile profile = new GameProfile(id, name);
        // Properties go through the context's PropertyMap adapter, the counterpart of
        // serializeProfile. Any RuntimeException from it is logged, and the profile is still
        // returned with its id and name.
        if (obj.has("properties")) {
            try {
                PropertyMap props =
                        context.deserialize(obj.get("properties"),
                                PropertyMap.class);
                if (props != null) {
                    profile.properties().putAll(props);
                }
            } catch (RuntimeException ex) {
                LOGGER.warn("Skipping malformed actor gameProfile properties", ex);
            }
        }
        return profile;
    }

    private static JsonElement serializeStack(ItemStack stack) {
        // Returning null means there is nothing to write: the inventory loop then omits the slot
        // and the curios loop writes JsonNull.
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id == null) {
            return null;
        }
        JsonObject out = new JsonObject();
        out.add("id", new JsonPrimitive(id.toString()));
        int count = stack.getCount();
        // A count of 1 is left out and restored as the default by deserializeStack.
        if (count != 1) {
            out.add("count", new JsonPrimitive(count));
        }
        // NOTE: components/enchantments are not persisted (only item id + count).
        return out;
    }

    private static ItemStack deserializeStack(JsonElement element) {
        // Every failure path returns ItemStack.EMPTY, never null, so callers store the result
        // straight into slot arrays.
        if (element == null || !element.isJsonObject()) {
            return ItemStack.EMPTY;
        }
        JsonObject obj = element.getAsJsonObject();
        if (!isStringMember(obj, "id")) {
            return ItemStack.EMPTY;
        }
        // tryParse returns null for text that is not a valid identifier, which is logged. A
        // parsable but unregistered id falls through to the registry check below.
        Identifier id = Identifier.tryParse(obj.get("id").getAsString());
        if (id == null) {
            LOGGER.warn("Skipping actor item with unparseable id '{}'", obj.get("id").getAsString());
            return ItemStack.EMPTY;
        }
        Item item = BuiltInRegistries.ITEM.getValue(id);
        if (item == null || item == Items.AIR) {
            // Unknown id: render empty rather than break the actor.
            return ItemStack.EMPTY;
        }
        int count = 1;
        if (obj.has("count") && obj.get("count").isJsonPrimitive()) {
            try {
                // Counts below 1 are raised to 1, so 0 or -4 decode as a single item, and a
                // non-numeric string keeps 1; no upper bound is applied.
                count = Math.max(1, obj.get("count").getAsInt());
            } catch (NumberFormatException ex) {
                count = 1;
            }
        }
        return new ItemStack(item, count);
    }

    private static boolean isStringMember(JsonObject obj, String name) {
        JsonElement el = obj.get(name);
        // True only for JSON strings, so a missing member, or a number or boolean under a string
        // field, is treated as absent.
        return el != null && el.isJsonPrimitive() && el.getAsJsonPrimitive().isString();
    }
}
