// Stand-in for Minecraft's BlockState (host; not rebuilt): only the members FlashReplay calls. One state per block.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class BlockState {
    /** {Name: block id}; a state read back is its block's default state, the only state this stand-in models. */
    public static final Codec<BlockState> CODEC = Codec.STRING.fieldOf("Name").codec().xmap(
            name -> BuiltInRegistries.BLOCK.getOptional(Identifier.parse(name)).orElse(Blocks.AIR).defaultBlockState(),
            state -> String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock())));

    private final Block owner;

    public BlockState(Block owner) {
        this.owner = owner;
    }

    public Block getBlock() {
        return owner;
    }

    public boolean is(Block block) {
        return owner == block;
    }

    public boolean isAir() {
        return owner == Blocks.AIR;
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(owner) + "}";
    }
}
