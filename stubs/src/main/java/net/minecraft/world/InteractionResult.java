// Stand-in for Minecraft's InteractionResult (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

/**
 * CONSUME here carries SwingSource.SERVER; Minecraft's CONSUME uses SwingSource.NONE and shows no
 * swing.
 */
public sealed interface InteractionResult permits InteractionResult.Success, InteractionResult.Fail, InteractionResult.Pass {
    Success SUCCESS = new Success(SwingSource.CLIENT, null);
    Success CONSUME = new Success(SwingSource.SERVER, null);
    Fail FAIL = new Fail();
    Pass PASS = new Pass();

    default boolean consumesAction() {
        return false;
    }

    record Success(SwingSource swingSource, ItemStack heldItemTransformedTo) implements InteractionResult {
        public Success heldItemTransformedTo(ItemStack stack) {
            return new Success(swingSource, stack);
        }

        @Override
        public boolean consumesAction() {
            return true;
        }
    }

    record Fail() implements InteractionResult {
    }

    record Pass() implements InteractionResult {
    }

    enum SwingSource {
        NONE,
        CLIENT,
        SERVER
    }
}
