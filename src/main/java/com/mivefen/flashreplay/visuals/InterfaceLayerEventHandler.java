/*
 * Hooks three client render events on the game bus: GUI layer pre-render, nametag render checks
 * and the end of GUI rendering. Non-vanilla GUI layers are cancelled when the replay render policy
 * says they should not show, nametags are blocked per entity through the same policy, and after
 * the GUI the letterbox bars and dialogue captions are drawn. None of this runs until register is
 * called.
 */
package com.mivefen.flashreplay.visuals;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.editor.ui.DialogueCaptionRenderer;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.state.EditorStateManager;

import net.minecraft.resources.Identifier;
import net.minecraft.util.TriState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;

public final class InterfaceLayerEventHandler {

    private InterfaceLayerEventHandler() {
    }

    public static void register(IEventBus gameBus) {
        gameBus.addListener(InterfaceLayerEventHandler::onRenderGuiLayerPre);
        gameBus.addListener(InterfaceLayerEventHandler::onRenderNameTag);
        gameBus.addListener(InterfaceLayerEventHandler::onRenderGuiPost);
    }

    private static void onRenderGuiPost(RenderGuiEvent.Post event) {
        // Once per frame over the drawn GUI; each renderer checks for a replay and the editor or
        // an export itself. The bars go first so a caption near the bottom stays on top of them.
        LetterboxRenderer.render(event.getGuiGraphics());
        DialogueCaptionRenderer.render(event.getGuiGraphics());
    }

    private static void onRenderGuiLayerPre(RenderGuiLayerEvent.Pre event) {
        Identifier layerName = event.getName();
        // Every layer is passed to observeGuiLayer, vanilla or not, before the vanilla check
        // returns early.
        InterfaceLayerRegistry.observeGuiLayer(layerName);

        String layerId = layerName.toString();
        if (InterfaceLayerRegistry.isVanillaLayer(layerId)) return;

        ReplayVisualRenderPolicy.HudFrameState frameState = ReplayVisualRenderPolicy.hudFrameState(
                FlashReplay.isInReplay(), ReplayUI.isActive(), FlashReplay.isExporting(), null, null);
        // Cancelling skips only this layer for this frame; vanilla layers never reach this point.
        if (!ReplayVisualRenderPolicy.shouldRenderCustomInterfaceLayer(frameState, EditorStateManager.getCurrent(), layerId)) {
            event.setCanceled(true);
        }
    }

    private static void onRenderNameTag(RenderNameTagEvent.CanRender event) {
        // The callback sets the render decision to FALSE; whether it runs is left to the policy.
        ReplayVisualRenderPolicy.cancelNameTagIfHidden(EditorStateManager.getCurrent(),
                event.getEntity().getUUID(), () -> event.setCanRender(TriState.FALSE));
    }
}
