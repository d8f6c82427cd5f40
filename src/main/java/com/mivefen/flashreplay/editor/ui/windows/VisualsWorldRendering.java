package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.editor.ui.ReplayUICheckbox;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;
import com.mivefen.flashreplay.visuals.ReplayVisuals;

import imgui.lordbanana.ImGui;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.resources.language.I18n;

/**
 * Renders the world rendering options section of the Visuals tab.
 *
 * <p>Each toggle is defined in a {@link Toggle} record binding a translation key,
 * a boolean getter on {@link ReplayVisuals}, and a function that flips that
 * boolean. Rendered in two columns starting at {@code VisualsLayout.twoColumnGridStartX}.
 */
final class VisualsWorldRendering {

    private VisualsWorldRendering() {}

    /**
         * One world-rendering toggle: label key suffix, current-value getter, a
         * mutator that flips the underlying field, and an optional hook run after
         * all toggles are drawn. The {@code key} is appended to
         * {@code flashreplay.visuals.world.}.
         */
        record Toggle(String key, Predicate<ReplayVisuals> get, Consumer<ReplayVisuals> flip,
                      Consumer<ReplayVisuals> afterChecked) {
        /**
         * Convenience form for toggles with no follow-up control.
         */
        Toggle(String key, Predicate<ReplayVisuals> get, Consumer<ReplayVisuals> flip) {
            this(key, get, flip, null);
        }
    }

    static final List<Toggle> PANEL = List.of(
            new Toggle("render_blocks",
                    v -> v.renderBlocks,
                    v -> v.renderBlocks = !v.renderBlocks),
            new Toggle("render_entities",
                    v -> v.renderEntities,
                    v -> v.renderEntities = !v.renderEntities),
            new Toggle("render_players",
                    v -> v.renderPlayers,
                    v -> v.renderPlayers = !v.renderPlayers),
            new Toggle("render_particles",
                    v -> v.renderParticles,
                    v -> v.renderParticles = !v.renderParticles),
            new Toggle("render_sky",
                    v -> v.renderSky,
                    v -> v.renderSky = !v.renderSky,
                    VisualsWorldRendering::renderSkyColourPicker),
            new Toggle("render_nametags",
                    v -> v.renderNametags,
                    v -> v.renderNametags = !v.renderNametags),
            new Toggle("render_beacon_beams",
                    v -> v.renderBeaconBeams,
                    v -> v.renderBeaconBeams = !v.renderBeaconBeams)
    );


    static void render(EditorState esm, ReplayVisuals settings) {
        final var columnX = VisualsLayout.twoColumnGridStartX();
        for (var i = 0; i < PANEL.size(); i++) {
            // Odd indices go to the second column. With seven toggles, the last row holds a single
            // checkbox.
            if ((i & 1) == 1) ImGui.sameLine(columnX);
            final var toggle = PANEL.get(i);
            final var label = I18n.get("flashreplay.visuals.world." + toggle.key());
            if (ReplayUICheckbox.render("##VisualsWorld_" + toggle.key(), label, toggle.get().test(settings))) {
                toggle.flip().accept(settings);
                esm.markDirty();
            }
        }
        // Hooks run only after the whole grid is drawn, so extra controls like the sky picker
        // appear below it instead of breaking the two-column layout.
        for (var toggle : PANEL) {
            if (toggle.afterChecked() != null) toggle.afterChecked().accept(settings);
        }
    }

    private static void renderSkyColourPicker(ReplayVisuals settings) {
        // The picker is only offered while sky rendering is off.
        if (settings.renderSky) return;
        final var label = I18n.get("flashreplay.visuals.world.sky_colour");
        if (ImGui.colorButton(label, settings.skyColour[0], settings.skyColour[1], settings.skyColour[2], 1.0F)) {
            ImGui.openPopup("##EditSkyColour");
        }
        VisualsInlineControls.colorLabel(label);
        if (ImGui.beginPopup("##EditSkyColour")) {
            if (ImGui.colorPicker3(label, settings.skyColour)) {
                // The hook only receives ReplayVisuals, so the current editor state is looked up
                // here. If there is none, the change is not marked dirty.
                final var current = EditorStateManager.getCurrent();
                if (current != null) current.markDirty();
            }
            ImGui.endPopup();
        }
    }
}
