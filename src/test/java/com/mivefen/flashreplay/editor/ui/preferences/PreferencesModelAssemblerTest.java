/*
 * Checks the preferences model that PreferencesModelAssembler builds from a live config and the
 * defaults. Search must find an option, and a change made through the control's binding must reach
 * the live config, so that saving persists it.
 */
package com.mivefen.flashreplay.editor.ui.preferences;

import com.mivefen.flashreplay.combo_options.EditorUiDensity;
import com.mivefen.flashreplay.configuration.FlashReplayConfigV1;
import com.mivefen.flashreplay.flashui.model.FlashUiControl;
import com.mivefen.flashreplay.flashui.screen.FlashUiScreenState;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PreferencesModelAssemblerTest {
    @TempDir
    Path configFolder;

    @Test
    void searchFindsAnOptionWhoseBindingChangeIsSaved() {
        FlashReplayConfigV1 live = FlashReplayConfigV1.loadFromFolder(configFolder);
        FlashUiScreenState state = new FlashUiScreenState(PreferencesModelAssembler.assemble(
                Component.literal("Preferences"), live, FlashReplayConfigV1.createDefaults()));

        // A new screen state opens on the "interface" category.
        assertEquals("interface", state.activeCategory().id());
        // The query must bring the density control into the visible controls and give it a search
        // highlight.
        state.setSearchQuery("density");
        List<FlashUiControl> found = state.visibleControls();
        FlashUiControl density = found.stream()
                .filter(control -> control.id().equals("editorUiDensity"))
                .findFirst()
                .orElseThrow();
        assertNotNull(state.searchHighlightFor(density));

        // Setting the value through the binding marks the control as changed from its value when
        // the screen opened. The final assertion shows the value also reached the live config that
        // is saved next.
        density.binding().set(EditorUiDensity.SPACIOUS);
        assertTrue(density.binding().isChangedFromOpened());
        live.saveToDefaultFolder();

        assertEquals(EditorUiDensity.SPACIOUS, FlashReplayConfigV1.loadFromFolder(configFolder).interfaceOptions.editorUiDensity);
    }
}
