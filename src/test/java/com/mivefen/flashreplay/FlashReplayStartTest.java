package com.mivefen.flashreplay;

import com.mivefen.flashreplay.configuration.FlashReplayConfigV1;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FlashReplayStartTest {
    @Test
    void startCreatesConfigAndFoldersAndRegistersKeysAndPayloads(@TempDir Path game) throws Exception {
        // As in a fresh game: no config loaded or config folder chosen by an earlier test in this JVM.
        for (String field : List.of("config", "configDirectory")) {
            Field cached = FlashReplay.class.getDeclaredField(field);
            cached.setAccessible(true);
            cached.set(null, null);
        }
        Launcher.Result result = Launcher.run(game, 3);

        assertTrue(result.mod() instanceof FlashReplay);
        Path configFile = game.resolve("config/flashreplay").resolve(FlashReplayConfigV1.FILE_NAME);
        assertTrue(Files.isRegularFile(configFile));
        assertNotNull(FlashReplayConfigV1.loadFromFolder(configFile.getParent()).recording);
        for (String folder : List.of("replays", "editor_states", "cinematic_projects", "temp")) {
            assertTrue(Files.isDirectory(game.resolve("flashreplay").resolve(folder)), folder);
        }
        assertEquals(List.of("flashreplay.keybind.create_marker_1", "flashreplay.keybind.save_last_60", "flashreplay.keybind.highlight_30"),
                result.keyMappings().stream().map(KeyMapping::getName).toList());
        List<String> payloads = result.payloads().stream().map(payload -> payload.id().toString()).toList();
        assertTrue(payloads.containsAll(List.of("flashreplay:start_recording_request", "flashreplay:finish_recording_request",
                "flashreplay:add_event_marker", "flashreplay:voice_chat_sound")), payloads.toString());
        assertTrue(result.payloads().stream().allMatch(PayloadRegistrar.Registration::optional));
    }
}
