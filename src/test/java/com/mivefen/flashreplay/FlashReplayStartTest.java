/*
 * Starts the mod once with Launcher.run and checks what that start leaves behind: the config file
 * under config/flashreplay, the data folders, the three key mappings in registration order, and
 * the network payloads, every one registered as optional. A second test opens the mod's config
 * screen the way the mod list does. It checks that Escape closes the ImGui preferences surface and
 * returns to the calling screen. The Launcher.Result is kept in a static field, so both tests read
 * that single start.
 */
package com.mivefen.flashreplay;

import com.mivefen.flashreplay.configuration.FlashReplayConfigV1;
import com.mivefen.flashreplay.editor.ui.preferences.ImGuiPreferencesSurface;
import com.mivefen.flashreplay.editor.ui.preferences.PreferencesHostScreen;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import standin.Launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FlashReplayStartTest {
    // One start per JVM, as in the game: a second start would register the mod's keys again.
    @TempDir
    static Path game;
    private static Launcher.Result result;

    @BeforeAll
    static void start() throws Exception {
        // As in a fresh game: no config loaded or config folder chosen by an earlier test in this JVM.
        for (String field : List.of("config", "configDirectory")) {
            Field cached = FlashReplay.class.getDeclaredField(field);
            cached.setAccessible(true);
            cached.set(null, null);
        }
        result = Launcher.run(game, 3);
    }

    @Test
    void startCreatesConfigAndFoldersAndRegistersKeysAndPayloads() throws Exception {
        assertTrue(result.mod() instanceof FlashReplay);
        Path configFile = game.resolve("config/flashreplay").resolve(FlashReplayConfigV1.FILE_NAME);
        assertTrue(Files.isRegularFile(configFile));
        // Loading the file back shows that it parses into a config with a recording section, not
        // merely that it exists.
        assertNotNull(FlashReplayConfigV1.loadFromFolder(configFile.getParent()).recording);
        for (String folder : List.of("replays", "editor_states", "cinematic_projects", "temp")) {
            assertTrue(Files.isDirectory(game.resolve("flashreplay").resolve(folder)), folder);
        }
        // List equality pins both the names and the registration order, so adding, removing or
        // reordering a key mapping fails this line.
        assertEquals(List.of("flashreplay.keybind.create_marker_1", "flashreplay.keybind.save_last_60", "flashreplay.keybind.highlight_30"),
                result.keyMappings().stream().map(KeyMapping::getName).toList());
        List<String> payloads = result.payloads().stream().map(payload -> payload.id().toString()).toList();
        // containsAll lets other payloads exist alongside these four, and the full id list is
        // printed if one is missing.
        assertTrue(payloads.containsAll(List.of("flashreplay:start_recording_request", "flashreplay:finish_recording_request",
                "flashreplay:add_event_marker", "flashreplay:voice_chat_sound")), payloads.toString());
        // allMatch fails if even one registration is not marked optional.
        assertTrue(result.payloads().stream().allMatch(PayloadRegistrar.Registration::optional));
    }

    @Test
    void configButtonOpensPreferencesThatStayOpenUntilEscape() {
        Minecraft minecraft = Minecraft.getInstance();
        // An empty anonymous Screen is the parent, so the test can check that this exact instance
        // comes back after Escape.
        Screen modList = new Screen(Component.literal("Mods")) {};
        minecraft.setScreen(modList);

        // As NeoForge's mod list does with the config button: it sets the screen the factory returns.
        Screen host = result.container().getCustomExtension(IConfigScreenFactory.class).orElseThrow()
                .createScreen(result.container(), modList);
        minecraft.setScreen(host);
        assertInstanceOf(PreferencesHostScreen.class, host);
        assertSame(host, minecraft.screen);
        assertTrue(ImGuiPreferencesSurface.isOpen());

        // The key goes through the host's keyPressed, which must both close the surface and
        // restore the parent passed to createScreen.
        host.keyPressed(new KeyEvent(GLFW.GLFW_KEY_ESCAPE, 0, 0));
        assertFalse(ImGuiPreferencesSurface.isOpen());
        assertSame(modList, minecraft.screen);
        // Clearing the screen leaves no open screen for later tests.
        minecraft.setScreen(null);
    }
}
