// Stand-in for Minecraft's TagValueInput (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.level.storage;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;

/**
 * The registries argument of create is ignored here; Minecraft reads through registry-aware ops
 * built from it.
 */
public class TagValueInput implements ValueInput {
    private final ProblemReporter problemReporter;
    private final CompoundTag input;

    private TagValueInput(ProblemReporter problemReporter, CompoundTag input) {
        this.problemReporter = problemReporter;
        this.input = input;
    }

    public static ValueInput create(ProblemReporter problemReporter, HolderLookup.Provider registries, CompoundTag input) {
        return new TagValueInput(problemReporter, input);
    }
}
