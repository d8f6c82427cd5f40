// Stand-in for Minecraft's BlockStateParser (host; not rebuilt): block states in command syntax, id[name=value,...]{nbt}.
package net.minecraft.commands.arguments.blocks;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** The stand-in's block states carry no properties, so parsed properties are kept in the result, not applied. */
public class BlockStateParser {
    public record BlockResult(BlockState blockState, Map<String, String> properties, @Nullable String nbt) {
    }

    /**
     * Errors throw IllegalArgumentException, not Minecraft's CommandSyntaxException, and NBT stays
     * raw text from the first brace rather than a parsed tag.
     */
    public static BlockResult parseForBlock(HolderLookup<Block> blocks, String input, boolean allowNbt) {
        String text = input.trim();
        int end = text.length();
        String nbt = null;
        int brace = text.indexOf('{');
        if (brace >= 0) {
            if (!allowNbt) {
                throw new IllegalArgumentException("Block NBT is not allowed here: " + input);
            }
            if (!text.endsWith("}")) {
                throw new IllegalArgumentException("Unterminated block NBT: " + input);
            }
            nbt = text.substring(brace);
            end = brace;
        }
        Map<String, String> properties = new LinkedHashMap<>();
        int bracket = text.indexOf('[');
        if (bracket >= 0 && bracket < end) {
            int close = text.indexOf(']', bracket);
            if (close < 0 || close >= end) {
                throw new IllegalArgumentException("Unterminated block properties: " + input);
            }
            String body = text.substring(bracket + 1, close).trim();
            if (!body.isEmpty()) {
                for (String entry : body.split(",")) {
                    int eq = entry.indexOf('=');
                    if (eq <= 0) {
                        throw new IllegalArgumentException("Expected name=value in block properties: " + input);
                    }
                    String name = entry.substring(0, eq).trim();
                    // Names go unchecked; Minecraft rejects a property the block lacks.
                    if (properties.put(name, entry.substring(eq + 1).trim()) != null) {
                        throw new IllegalArgumentException("Property " + name + " given twice: " + input);
                    }
                }
            }
            end = bracket;
        }
        Identifier id = Identifier.tryParse(text.substring(0, end).trim());
        if (id == null) {
            throw new IllegalArgumentException("Invalid block id: " + input);
        }
        Block block = blocks.get(ResourceKey.create(Registries.BLOCK, id))
                .orElseThrow(() -> new IllegalArgumentException("Unknown block: " + id))
                .value();
        return new BlockResult(block.defaultBlockState(), properties, nbt);
    }

    public static String serialize(BlockState state) {
        // Only the id; Minecraft also writes the state's properties in brackets.
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
    }
}
