/*
 * Calls each compat plugin's snapshot-anchor step, and its per-tick recorder step, in a fixed
 * order. Every call sits in its own try/catch on Throwable, so Errors as well as exceptions are
 * caught. A failure is logged as a warning that carries only t.toString(), without a stack trace,
 * and the later plugins still run. The two methods share no state here, and neither depends on the
 * other having been called.
 */
package com.mivefen.flashreplay.compat;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.compat.armourers_workshop.ArmourersWorkshopPlugin;
import com.mivefen.flashreplay.compat.cpm.CpmPlugin;
import com.mivefen.flashreplay.compat.curios.CuriosPlugin;
import com.mivefen.flashreplay.compat.ef.EpicFightAnimationRecorder;
import com.mivefen.flashreplay.compat.emote.EmotecraftPlugin;
import com.mivefen.flashreplay.compat.pehkui.PehkuiPlugin;
import com.mivefen.flashreplay.compat.sable.SablePlugin;

/**
 * Emits modded-state snapshot anchors for each compat plugin (Armourer's
 * Workshop, Curios, Pehkui, CPM, Emotecraft, Epic Fight animations, Sable),
 * and ticks their recorders. A failing plugin is logged and does not stop the others.
 */
public final class SnapshotModdedState {
    private SnapshotModdedState() {}

    /**
     * Earlier anchors stay emitted when a later plugin fails, so a snapshot can hold anchors from
     * only some plugins. Epic Fight goes through its animation recorder rather than a plugin
     * emitSnapshotAnchors call.
     */
    public static void emitAll() {
        try { ArmourersWorkshopPlugin.emitSnapshotAnchors(); }
        catch (Throwable t) { FlashReplay.LOGGER.warn("[Flash Replay] AW snapshot anchor failed: {}", t.toString()); }
        try { CuriosPlugin.emitSnapshotAnchors(); }
        catch (Throwable t) { FlashReplay.LOGGER.warn("[Flash Replay] Curios snapshot anchor failed: {}", t.toString()); }
        try { PehkuiPlugin.emitSnapshotAnchors(); }
        catch (Throwable t) { FlashReplay.LOGGER.warn("[Flash Replay] Pehkui snapshot anchor failed: {}", t.toString()); }
        try { CpmPlugin.emitSnapshotAnchors(); }
        catch (Throwable t) { FlashReplay.LOGGER.warn("[Flash Replay] CPM snapshot anchor failed: {}", t.toString()); }
        try { EmotecraftPlugin.emitSnapshotAnchors(); }
        catch (Throwable t) { FlashReplay.LOGGER.warn("[Flash Replay] Emotecraft snapshot anchor failed: {}", t.toString()); }
        try { EpicFightAnimationRecorder.snapshotAllLiveIntoSnapshot(); }
        catch (Throwable t) { FlashReplay.LOGGER.warn("[Flash Replay] Epic Fight animation snapshot anchor failed: {}", t.toString()); }
        // Sable is the one step here with no matching call in tickAll.
        try { SablePlugin.emitSnapshotAnchors(); }
        catch (Throwable t) { FlashReplay.LOGGER.warn("[Flash Replay] Sable sub-level snapshot anchor failed: {}", t.toString()); }
    }

    /**
     * The client-tick sweep of every compat recorder, with the same per-plugin isolation as
     * emitAll. Each recorder gates itself on an active recording.
     */
    public static void tickAll() {
        // The six recorders tick in the same order as in emitAll; a Throwable from one is logged
        // and the sweep moves on to the next.
        try { ArmourersWorkshopPlugin.tick(); }
        catch (Throwable t) { FlashReplay.LOGGER.warn("[Flash Replay] AW recorder tick failed: {}", t.toString()); }
        try { CuriosPlugin.tick(); }
        catch (Throwable t) { FlashReplay.LOGGER.warn("[Flash Replay] Curios recorder tick failed: {}", t.toString()); }
        try { PehkuiPlugin.tick(); }
        catch (Throwable t) { FlashReplay.LOGGER.warn("[Flash Replay] Pehkui recorder tick failed: {}", t.toString()); }
        try { CpmPlugin.tick(); }
        catch (Throwable t) { FlashReplay.LOGGER.warn("[Flash Replay] CPM recorder tick failed: {}", t.toString()); }
        try { EmotecraftPlugin.tick(); }
        catch (Throwable t) { FlashReplay.LOGGER.warn("[Flash Replay] Emotecraft recorder tick failed: {}", t.toString()); }
        try { EpicFightAnimationRecorder.tick(); }
        catch (Throwable t) { FlashReplay.LOGGER.warn("[Flash Replay] Epic Fight animation recorder tick failed: {}", t.toString()); }
    }
}
