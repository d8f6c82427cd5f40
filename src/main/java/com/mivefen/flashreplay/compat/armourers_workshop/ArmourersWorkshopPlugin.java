package com.mivefen.flashreplay.compat.armourers_workshop;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.action.ActionRegistry;

import net.neoforged.fml.ModList;

/**
 * Entry point for the Armourers Workshop compat. Registration is a no-op when Armourers
 * Workshop is absent at runtime.
 * <p>
 * Behaviour:
 * 1. {@link #register()} registers {@link ActionArmourersWorkshopWardrobe} with the
 *    {@link ActionRegistry}.
 * 2. {@link #tick()} drives the {@link ArmourersWorkshopRecorder} sweep, which submits
 *    {@link ActionArmourersWorkshopWardrobe} events while recording.
 * 3. On the playback side, {@link ActionArmourersWorkshopWardrobe} caches the NBT and
 *    {@link ArmourersWorkshopPlayback#maybeApplyCachedWardrobe(net.minecraft.world.entity.Entity)}
 *    applies it.
 */
public final class ArmourersWorkshopPlugin {

    public static final String MOD_ID = "armourers_workshop";

    private static volatile boolean REGISTERED = false;

    private ArmourersWorkshopPlugin() {}

    /** Runs at most once. Does not register the action if AW is absent. */
    public static void register() {
        // The check and the set are two separate steps on a volatile field; this is not an atomic
        // compare-and-set.
        if (REGISTERED) return;
        // This marks that register() has run, not that the action was registered. It is set before
        // the AW check, so tick() and emitSnapshotAnchors() proceed once register() has been
        // called, with or without AW.
        REGISTERED = true;
        if (!ModList.get().isLoaded(MOD_ID)) return;
        ActionRegistry.register(ActionArmourersWorkshopWardrobe.INSTANCE);
        FlashReplay.LOGGER.info("[Flash Replay] Armourers Workshop wardrobe capture/replay enabled (action {})",
                ActionArmourersWorkshopWardrobe.INSTANCE.name());
    }

    /**
     * Client tick hook. Forwards to the recorder's periodic AW wardrobe sweep.
     */
    public static void tick() {
        // Does nothing until register() has been called at least once.
        if (!REGISTERED) return;
        ArmourersWorkshopRecorder.tick();
    }

    /**
     * Writes a {@link ActionArmourersWorkshopWardrobe} event now for every player with a
     * locally-visible AW wardrobe.
     */
    public static void emitSnapshotAnchors() {
        if (!REGISTERED) return;
        ArmourersWorkshopRecorder.snapshotAllLiveIntoSnapshot();
    }
}
