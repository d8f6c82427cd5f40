package com.mivefen.flashreplay.compat;

import com.mivefen.flashreplay.compat.armourers_workshop.ArmourersWorkshopWardrobe;
import com.mivefen.flashreplay.compat.cpm.CpmAvatarStore;
import com.mivefen.flashreplay.compat.curios.CuriosInventory;
import com.mivefen.flashreplay.compat.pehkui.PehkuiScaleSync;

/**
 * Single entry point for "drop every per-recording replay cache" across the optional-mod compat
 * subsystems.
 */
public final class CompatReplayCaches {
    private CompatReplayCaches() { }

    /** Drops every recording-scoped compatibility cache. */
    public static void clearAll() {
        PehkuiScaleSync.clearAll();
        CpmAvatarStore.clear();
        CuriosInventory.clearAll();
        ArmourersWorkshopWardrobe.clearAll();
    }
}
