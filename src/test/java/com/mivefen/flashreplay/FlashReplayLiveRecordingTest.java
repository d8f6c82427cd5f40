/*
 * Drives real recordings from a joined client world. Each test starts with Launcher.run and builds
 * a client level with a local player, then posts ClientTickEvent.Post on the NeoForge bus so the
 * mod's tick handling advances the recorder, and finally waits for a .zip archive in the replay
 * folder. The three tests cover automation stopping at its maximum duration, a companion session's
 * metadata naming the world, and playback of the archive through ReplayServer restoring the
 * player's id, experience and position. Config fields a test changes are put back in finally, and
 * leaveWorld clears the world and the static recorder after every test.
 */
package com.mivefen.flashreplay;

import com.mivefen.flashreplay.capture.trigger.RecordingAutomationProfile;
import com.mivefen.flashreplay.configuration.FlashReplayConfigV1;
import com.mivefen.flashreplay.packet.CompanionPayloadHandler;
import com.mivefen.flashreplay.packet.FinishRecordingRequest;
import com.mivefen.flashreplay.packet.SetSessionMetadata;
import com.mivefen.flashreplay.packet.StartRecordingRequest;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.playback.ReplayServerPlaybackTest;
import com.mivefen.flashreplay.record.ReplayHealthClassifier;
import com.mivefen.flashreplay.record.ReplayMetadata;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

/** Recordings of a world joined on the stand-ins, driven by the mod's client ticks. */
class FlashReplayLiveRecordingTest {
    @TempDir
    Path game;

    /**
     * The objects are built in dependency order: one frozen registry set feeds both the packet
     * listener and the level, the connection exists before the level built on it, and the level
     * exists before the player. The player is both set on Minecraft and added to the level as an
     * entity.
     */
    @BeforeEach
    void joinWorld() throws Exception {
        Launcher.run(game, 0);
        Minecraft minecraft = Minecraft.getInstance();
        RegistryAccess.Frozen access = ReplayServerPlaybackTest.overworldRegistries();
        ClientPacketListener connection = new ClientPacketListener(access);
        minecraft.setConnection(connection);
        minecraft.level = new ClientLevel(connection, new ClientLevel.ClientLevelData(Difficulty.NORMAL, false, false), Level.OVERWORLD, access, 2);
        minecraft.player = new LocalPlayer(minecraft, minecraft.level, connection);
        minecraft.level.addEntity(minecraft.player);
    }

    /**
     * FlashReplay.RECORDER is static and shared across the JVM, so it is nulled here as well as
     * leaving the world, or the next test would start with this test's recorder.
     */
    @AfterEach
    void leaveWorld() {
        Minecraft.getInstance().disconnectFromWorld(Component.empty());
        FlashReplay.RECORDER = null;
    }

    /** Posts client ticks while a recording runs, then waits for its archive. */
    private ReplayMetadata tickUntilSaved(int ticks) throws Exception {
        return ReplayHealthClassifier.classify(tickUntilArchived(ticks)).metadata();
    }

    /**
     * Ticks stop early once RECORDER is null, as it is after the recording finishes; with ticks
     * set to 0 nothing is posted and only the wait runs. The folder is then listed up to 500 times
     * at 20 ms, about ten seconds, and a missing archive fails with the folder path in the
     * message.
     */
    private Path tickUntilArchived(int ticks) throws Exception {
        for (int i = 0; i < ticks && FlashReplay.RECORDER != null; i++) {
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        }
        Path replays = FlashReplay.getReplayFolder();
        for (int i = 0; i < 500; i++) {
            try (Stream<Path> files = Files.list(replays)) {
                List<Path> archives = files.filter(file -> file.toString().endsWith(".zip")).toList();
                if (!archives.isEmpty()) {
                    // With several archives the listing order decides which one is returned; each
                    // test here produces a single recording.
                    return archives.getFirst();
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("No replay archive in " + replays);
    }

    @Test
    void automationFinishesTheRecordingAtItsMaximumDuration() throws Exception {
        FlashReplayConfigV1.SubcategoryRecording recording = FlashReplay.getConfig().recording;
        recording.automationEnabled = true;
        recording.automationProfile = RecordingAutomationProfile.SAFE;
        // At 20 ticks per second a one-second cap finishes the recording after 20 ticks, the
        // totalTicks asserted below; the 100-tick budget only has to exceed that.
        recording.automationMaxDurationSeconds = 1;
        try {
            FlashReplay.startRecordingReplay();
            assertNotNull(FlashReplay.RECORDER);
            ReplayMetadata metadata = tickUntilSaved(100);
            assertNull(FlashReplay.RECORDER);
            assertEquals(20, metadata.totalTicks);
        } finally {
            // Later tests in this JVM rely on these values: automation off, profile OFF and a
            // 3600-second cap.
            recording.automationEnabled = false;
            recording.automationProfile = RecordingAutomationProfile.OFF;
            recording.automationMaxDurationSeconds = 3600;
        }
    }

    @Test
    void companionSessionNamesTheWorldOfItsRecording() throws Exception {
        FlashReplayConfigV1.SubcategoryServerCompanion companion = FlashReplay.getConfig().serverCompanion;
        companion.enabled = true;
        UUID session = UUID.randomUUID();
        try {
            // The start request opens the session and the metadata for the same UUID supplies the
            // world name "Arena". One tick runs before the finish request, and tickUntilSaved(0)
            // then only waits for the archive.
            CompanionPayloadHandler.handleStartRecording(new StartRecordingRequest(session, "Arena match", 0));
            CompanionPayloadHandler.handleSetSessionMetadata(new SetSessionMetadata(session, "Test Server", "Arena", "Player", 1L));
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            CompanionPayloadHandler.handleFinishRecording(new FinishRecordingRequest(session, 1));
            assertEquals("Arena", tickUntilSaved(0).worldName);
        } finally {
            companion.enabled = false;
        }
    }

    @Test
    void recordingStartedInTheWorldReplaysItsPlayerUnderItsIdWithItsExperienceAndMoves() throws Exception {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        FlashReplay.startRecordingReplay();
        // The two ticks bracket the player changes: the first captures the starting state, and the
        // second captures experience 7 and x = 4.0, which playback must reproduce.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        player.totalExperience = 7;
        player.setPos(4.0, 64.0, 0.0);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        FlashReplay.finishRecordingReplay();
        Path archive = tickUntilArchived(0);
        minecraft.disconnectFromWorld(Component.empty());
        // The packet filter needs the Connection mixin, which a plain JVM does not apply.
        FlashReplay.getConfig().internal.filterUnnecessaryPackets = false;
        // The archive is opened with the same overworld registries the live world used.
        ReplayServer server = ReplayServerPlaybackTest.openReplay(archive,
                ReplayServerPlaybackTest.worldStem(ReplayServerPlaybackTest.overworldRegistries()));
        try {
            // The bound is inclusive, so the final replay tick is played before the entity is
            // looked up.
            for (int i = 0; i <= server.getTotalReplayTicks(); i++) {
                server.tickServer(() -> true);
            }
            // The recorded player is looked up under the live player's entity id, and the cast
            // requires it to come back as a Player.
            Player recorded = (Player) server.overworld().getEntity(player.getId());
            assertEquals(player.getUUID(), recorded.getUUID());
            assertEquals(7, recorded.totalExperience);
            assertEquals(4.0, recorded.getX());
        } finally {
            // Stopping the server and re-enabling the packet filter keep later tests from
            // inheriting either one.
            server.stopServer();
            FlashReplay.getConfig().internal.filterUnnecessaryPackets = true;
        }
    }
}
