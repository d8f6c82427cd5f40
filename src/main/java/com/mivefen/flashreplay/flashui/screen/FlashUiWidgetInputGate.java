package com.mivefen.flashreplay.flashui.screen;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.components.AbstractWidget;

/**
 * Runs an input action with the content widgets made inactive when input to them is not allowed,
 * then restores each widget's own active flag.
 */
final class FlashUiWidgetInputGate {
    private FlashUiWidgetInputGate() {
    }

    static boolean run(List<? extends AbstractWidget> widgets, boolean enabled, BooleanSupplier action) {
        if (enabled) {
            return action.getAsBoolean();
        }
        boolean[] active = new boolean[widgets.size()];
        for (int i = 0; i < active.length; i++) {
            active[i] = widgets.get(i).active;
            widgets.get(i).active = false;
        }
        try {
            return action.getAsBoolean();
        } finally {
            for (int i = 0; i < active.length; i++) {
                widgets.get(i).active = active[i];
            }
        }
    }
}
