/*
 * Draws two override groups for the Visuals tab, each a checkbox followed by a slider that edits
 * fields of ReplayVisuals. A negative overrideTimeOfDay means the time override is off, so the
 * time checkbox both reads and sets that value. The roll override instead uses a separate boolean
 * plus an amount. Every accepted change marks the editor state dirty, and roll changes also call
 * needsUpdate on the level renderer.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.editor.ui.ReplayUICheckbox;
import com.mivefen.flashreplay.editor.ui.ReplayUISlider;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.visuals.ReplayVisuals;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;

/**
 * Renders the time and roll overrides section of the Visuals tab.
 *
 * <p>Time override (0–24000 ticks the entire day/night cycle) and a
 * night-vision toggle, followed by a camera roll override in degrees
 * (±180°) for cinematic tilt effects.
 */
final class VisualsTimeAndRoll {

    private VisualsTimeAndRoll() {}

    static void renderTimeAndNightVision(EditorState esm, ReplayVisuals settings) {
        if (ReplayUICheckbox.render(
                "##Visuals_Mood_OverrideTime",
                I18n.get("flashreplay.visuals.overrides.override_time"),
                settings.overrideTimeOfDay >= 0L
        )) {
            // Turning the override off stores -1, which every check here reads as "no override".
            if (settings.overrideTimeOfDay >= 0L) {
                settings.overrideTimeOfDay = -1L;
            } else {
                // Seed with the current world time of day, sampled at toggle time.
                // Falls back to 6000 when no level is loaded.
                final var lvl = Minecraft.getInstance().level;
                // The modulo keeps the seed inside the slider's 0–24000 range; for example, a day
                // time of 30000 seeds 6000.
                settings.overrideTimeOfDay = lvl != null ? (int) (lvl.getDayTime() % 24000L) : 6000L;
            }
            esm.markDirty();
        }
        final var timeOn = settings.overrideTimeOfDay >= 0L;
        // While the override is off, the slider shows 0 and gets false as its last argument, and
        // its result is ignored below.
        final var timeValue = timeOn ? ((int) settings.overrideTimeOfDay) : 0f;
        final var timeResult = ReplayUISlider.render(
                "##Visuals_Mood_Time",
                "",
                timeValue,
                0f,
                24000f,
                "%.0f",
                VisualsLayout.controlWidth(),
                timeOn
        );
        if (timeOn && ReplayUISlider.changed(timeResult)) {
            // The cast drops the fraction from the slider value, so 1234.7 is stored as 1234
            // ticks.
            settings.overrideTimeOfDay = (int) timeResult;
            esm.markDirty();
        }

        if (ReplayUICheckbox.render(
                "##Visuals_Mood_NightVision",
                I18n.get("flashreplay.visuals.overrides.night_vision"),
                settings.overrideNightVision
        )) {
            settings.overrideNightVision = !settings.overrideNightVision;
            esm.markDirty();
        }
    }

    static void renderRoll(EditorState esm, ReplayVisuals settings) {
        if (ReplayUICheckbox.render(
                "##Visuals_Mood_OverrideRoll",
                I18n.get("flashreplay.camera_roll"),
                settings.overrideRoll
        )) {
            settings.overrideRoll = !settings.overrideRoll;
            Minecraft.getInstance().levelRenderer.needsUpdate();
            esm.markDirty();
        }
        final var rollResult = ReplayUISlider.render(
                "##Visuals_Mood_Roll",
                "",
                settings.overrideRollAmount,
                -180f,
                180f,
                "%.1f°",
                VisualsLayout.controlWidth(),
                settings.overrideRoll
        );
        // The amount is written only while the override is on, and the level renderer is notified
        // the same way as for the toggle above.
        if (settings.overrideRoll && ReplayUISlider.changed(rollResult)) {
            settings.overrideRollAmount = rollResult;
            Minecraft.getInstance().levelRenderer.needsUpdate();
            esm.markDirty();
        }
    }
}
