// Stand-in for Minecraft's Block (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.level.block;

import net.minecraft.core.IdMapper;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Each block here has one state, added to BLOCK_STATE_REGISTRY by the constructor, and asItem
 * gives null until setItem is called, where the game falls back to air.
 */
public class Block implements ItemLike {
    public static final IdMapper<BlockState> BLOCK_STATE_REGISTRY = new IdMapper<>();
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_KNOWN_SHAPE = 16;

    private final BlockState defaultBlockState;
    private Item item;

    public Block() {
        this.defaultBlockState = new BlockState(this);
        BLOCK_STATE_REGISTRY.add(defaultBlockState);
    }

    public static int getId(BlockState state) {
        if (state == null) {
            return 0;
        }
        int id = BLOCK_STATE_REGISTRY.getId(state);
        return id == -1 ? 0 : id;
    }

    public String getDescriptionId() {
        Identifier key = BuiltInRegistries.BLOCK.getKey(this);
        return key == null ? "block.unregistered" : "block." + key.getNamespace() + "." + key.getPath().replace('/', '.');
    }

    public MutableComponent getName() {
        return Component.translatable(getDescriptionId());
    }

    public final BlockState defaultBlockState() {
        return defaultBlockState;
    }

    @Override
    public Item asItem() {
        return item;
    }

    public void setItem(Item item) {
        this.item = item;
    }
}
