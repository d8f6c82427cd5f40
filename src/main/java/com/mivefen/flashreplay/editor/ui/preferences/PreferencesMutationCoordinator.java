/*
 * Collects the controls touched by preference edits and passes them to the palette hook, then the
 * studio-mode hook, then the refresh hook, followed by a save. A single mutation outside a batch
 * is applied at once. Inside runBatch, nested or not, controls collect until the outermost batch
 * ends, so the hooks see each control only once. flush applies whatever is pending without the
 * delayed save and then always runs the synchronous save.
 */
package com.mivefen.flashreplay.editor.ui.preferences;

import com.mivefen.flashreplay.flashui.model.FlashUiControl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

public final class PreferencesMutationCoordinator {
    private final Runnable delayedSave;
    private final Runnable synchronousSave;
    private final Consumer<List<FlashUiControl>> paletteHook;
    private final Consumer<List<FlashUiControl>> studioModeHook;
    private final Runnable refreshHook;
    private final List<FlashUiControl> pendingControls = new ArrayList<>();
    /**
     * Counts how deep the current runBatch calls are nested. Pending effects are applied only when
     * it returns to zero.
     */
    private int batchDepth;

    public PreferencesMutationCoordinator(
            Runnable delayedSave,
            Runnable synchronousSave,
            Consumer<List<FlashUiControl>> paletteHook,
            Consumer<List<FlashUiControl>> studioModeHook,
            Runnable refreshHook
    ) {
        this.delayedSave = Objects.requireNonNull(delayedSave, "delayedSave");
        this.synchronousSave = Objects.requireNonNull(synchronousSave, "synchronousSave");
        this.paletteHook = Objects.requireNonNull(paletteHook, "paletteHook");
        this.studioModeHook = Objects.requireNonNull(studioModeHook, "studioModeHook");
        this.refreshHook = Objects.requireNonNull(refreshHook, "refreshHook");
    }

    public void afterMutation(FlashUiControl control) {
        Objects.requireNonNull(control, "control");
        // Duplicates are found by reference, not equals. A control mutated three times in one
        // batch reaches the hooks once, but two distinct equal controls are both kept.
        if (pendingControls.stream().noneMatch(pending -> pending == control)) {
            pendingControls.add(control);
        }
        if (batchDepth == 0) {
            applyPendingEffects(true);
        }
    }

    public void runBatch(Runnable mutations) {
        Objects.requireNonNull(mutations, "mutations");
        batchDepth++;
        try {
            mutations.run();
        } finally {
            batchDepth--;
            if (batchDepth == 0) {
                applyPendingEffects(true);
            }
        }
    }

    public void flush() {
        applyPendingEffects(false);
        // The synchronous save runs even when nothing was pending.
        synchronousSave.run();
    }

    private void applyPendingEffects(boolean scheduleDelayedSave) {
        if (pendingControls.isEmpty()) {
            return;
        }

        // The list is copied and cleared before the hooks run. A mutation reported from inside a
        // hook therefore starts a new pending set instead of changing the list being delivered.
        List<FlashUiControl> mutations = List.copyOf(pendingControls);
        pendingControls.clear();

        paletteHook.accept(mutations);
        studioModeHook.accept(mutations);
        refreshHook.run();
        if (scheduleDelayedSave) {
            delayedSave.run();
        }
    }
}
