// Stand-in for Minecraft's ItemStack (host; not rebuilt): only the members FlashReplay calls. Holds item,
// count and set components; the codecs really write and read id and count.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/**
 * Holds an item, a count and only the components set on it, so getComponents lacks the item's
 * default components, which the game's stacks include.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    /** Empty stack as an empty map; otherwise {id, count}. */
    public static final Codec<ItemStack> OPTIONAL_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<ItemStack, T>> decode(DynamicOps<T> ops, T input) {
            DataResult<MapLike<T>> map = ops.getMap(input);
            if (map.result().isEmpty()) {
                return DataResult.error(() -> "Not an item stack map: " + input);
            }
            T idValue = map.result().get().get("id");
            // Any map without an id decodes as empty here; the game's codec takes only an empty
            // map as the empty stack and holds the count to 1..99.
            if (idValue == null) {
                return DataResult.success(Pair.of(EMPTY, input));
            }
            Optional<String> id = ops.getStringValue(idValue).result();
            Identifier parsed = id.map(Identifier::tryParse).orElse(null);
            if (parsed == null || !BuiltInRegistries.ITEM.containsKey(parsed)) {
                return DataResult.error(() -> "Unknown item id: " + id.orElse(String.valueOf(idValue)));
            }
            T countValue = map.result().get().get("count");
            int count = countValue == null ? 1 : ops.getNumberValue(countValue, 1).intValue();
            return DataResult.success(Pair.of(new ItemStack(BuiltInRegistries.ITEM.getValue(parsed), count), input));
        }

        @Override
        public <T> DataResult<T> encode(ItemStack stack, DynamicOps<T> ops, T prefix) {
            if (stack.isEmpty()) {
                return DataResult.success(ops.emptyMap());
            }
            Map<T, T> map = new LinkedHashMap<>();
            // No components are encoded, unlike the game's codec, which writes them too.
            map.put(ops.createString("id"), ops.createString(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()));
            map.put(ops.createString("count"), ops.createInt(stack.getCount()));
            return DataResult.success(ops.createMap(map));
        }
    };

    /** VarInt count; when positive, the item's VarInt registry id and an empty component patch (two VarInt zeros). */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> {
                if (stack.isEmpty()) {
                    buf.writeVarInt(0);
                    return;
                }
                buf.writeVarInt(stack.getCount());
                buf.writeVarInt(BuiltInRegistries.ITEM.getId(stack.getItem()));
                // Set components are never written and the patch always goes out empty, where the
                // game writes the stack's component patch.
                buf.writeVarInt(0);
                buf.writeVarInt(0);
            },
            buf -> {
                int count = buf.readVarInt();
                if (count <= 0) {
                    return EMPTY;
                }
                Item item = BuiltInRegistries.ITEM.byId(buf.readVarInt());
                int added = buf.readVarInt();
                int removed = buf.readVarInt();
                // A non-empty patch throws here, while the game decodes it into the stack.
                if (item == null || added != 0 || removed != 0) {
                    throw new IllegalStateException("Unknown item or component patch in item stack");
                }
                return new ItemStack(item, count);
            });

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public ItemStack copy() {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }

    public <T> T set(DataComponentType<T> type, T value) {
        @SuppressWarnings("unchecked")
        T previous = (T) (value == null ? components.remove(type) : components.put(type, value));
        return previous;
    }

    public DataComponentMap getComponents() {
        DataComponentMap.Builder builder = DataComponentMap.builder();
        components.forEach((type, value) -> setUnchecked(builder, type, value));
        return builder.build();
    }

    @SuppressWarnings("unchecked")
    private static <T> void setUnchecked(DataComponentMap.Builder builder, DataComponentType<T> type, Object value) {
        builder.set(type, (T) value);
    }

    /** Only the glint override component is modelled; this stand-in has no enchantments. */
    public boolean hasFoil() {
        return Boolean.TRUE.equals(components.get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE));
    }

    public Component getHoverName() {
        return getItem().getName();
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    public InteractionResult useOn(UseOnContext context) {
        return getItem().useOn(context);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) {
            return true;
        }
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    private static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem() && (a.isEmpty() && b.isEmpty() || Objects.equals(a.components, b.components));
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
