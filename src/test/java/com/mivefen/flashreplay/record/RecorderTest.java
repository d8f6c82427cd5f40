/*
 * Tests for the recorder: the record helper drives a Recorder with one configuration packet and
 * then one time packet per tick, and readGameTimes opens the finished zip, walks each chunk with
 * ReplayReader and decodes the frames through the same CODEC used for writing. The tests cover
 * chunk rollover, rolling-window pruning, damaged chunks, recovery from a crashed recording, chat
 * keyword markers, snapshot player rows and health tracking. The chat test changes the shared
 * static config, so it restores the values in a finally block.
 */
package com.mivefen.flashreplay.record;

import com.google.gson.JsonParser;
import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.action.ActionGamePacket;
import com.mivefen.flashreplay.action.ActionNextTick;
import com.mivefen.flashreplay.capture.CaptureMode;
import com.mivefen.flashreplay.capture.CapturePolicy;
import com.mivefen.flashreplay.configuration.FlashReplayConfigV1;
import com.mivefen.flashreplay.io.ReplayByteBufs;
import com.mivefen.flashreplay.io.ReplayReader;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.LongStream;
import java.util.zip.ZipFile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.SignedMessageBody;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.configuration.ClientboundUpdateEnabledFeaturesPacket;
import net.minecraft.network.protocol.configuration.ConfigurationProtocols;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundPlayerChatPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.GameProtocols;
import net.minecraft.resources.Identifier;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class RecorderTest {
    /**
     * Clientbound play codec bound to an empty registry through the replay buffer decorator. It is
     * handed to the Recorder and also used to decode frames, so reading works only because both
     * sides use the same codec.
     */
    public static final StreamCodec<ByteBuf, Packet<? super ClientGamePacketListener>> CODEC =
            GameProtocols.CLIENTBOUND_TEMPLATE.bind(ReplayByteBufs.decorator(RegistryAccess.EMPTY)).codec();

    /**
     * A fresh directory for each test: working recordings live in folder/name and finished
     * archives in folder/replays.
     */
    @TempDir
    Path folder;

    /**
     * A recorder fed a configuration packet, then one time packet per tick (game time = tick); 5 s
     * chunks. The end of the configuration seals a first one-tick chunk, so later chunks start at
     * ticks 1, 101, 201...
     */
    public static Recorder record(Path folder, String name, CaptureMode mode, int ticks) throws IOException {
        ReplayMetadata metadata = new ReplayMetadata();
        metadata.name = name;
        // The existing comment gives chunk starts of 1, 101 and 201, so each 5 s chunk spans 100
        // ticks.
        Recorder recorder = new Recorder(folder.resolve(name), folder.resolve("replays"), metadata, RegistryAccess.EMPTY,
                CODEC, ConfigurationProtocols.CLIENTBOUND.codec(), new CapturePolicy(mode, 5, 1));
        // This goes in under the CONFIGURATION protocol, so the configuration codec writes it
        // rather than CODEC.
        recorder.writePacketAsync(new ClientboundUpdateEnabledFeaturesPacket(Set.of(Identifier.withDefaultNamespace("vanilla"))),
                ConnectionProtocol.CONFIGURATION);
        for (int tick = 0; tick < ticks; tick++) {
            // Game time and day time both equal the loop index, so readGameTimes can check order
            // and completeness just by comparing with 0..ticks-1.
            recorder.writePacketAsync(new ClientboundSetTimePacket(tick, tick, true), ConnectionProtocol.PLAY);
            // Ticking after each packet puts exactly one time packet in every recorded tick.
            recorder.tick();
        }
        return recorder;
    }

    /** The game times of the time packets in the archive's chunks, in chunk order; also counts next_tick frames. */
    public static List<Long> readGameTimes(Path archive, int[] nextTicks) throws IOException {
        // nextTicks is a one-element array used as an out-parameter, because the method already
        // returns the list of times.
        List<Long> times = new ArrayList<>();
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            String json = new String(zip.getInputStream(zip.getEntry("metadata.json")).readAllBytes(), StandardCharsets.UTF_8);
            // Chunks are read in the key order of the metadata's chunk map, which is what gives
            // the "chunk order" of the result.
            for (String chunkName : ReplayMetadata.fromJson(JsonParser.parseString(json).getAsJsonObject()).chunks.keySet()) {
                ReplayReader reader = new ReplayReader(zip.getInputStream(zip.getEntry(chunkName)).readAllBytes());
                ReplayReader.Frame frame;
                // nextFrame returns null at the end of a chunk; a chunk cut short throws instead,
                // as the truncation test shows.
                while ((frame = reader.nextFrame()) != null) {
                    if (frame.action() == ActionNextTick.INSTANCE) {
                        nextTicks[0]++;
                    } else if (frame.action() == ActionGamePacket.INSTANCE
                            && CODEC.decode(ReplayByteBufs.create(frame.body(), RegistryAccess.EMPTY)) instanceof ClientboundSetTimePacket time) {
                        times.add(time.gameTime());
                    }
                }
            }
        }
        return times;
    }

    @Test
    void recordsPacketsOverAChunkRolloverAndReadsThemBackInOrder() throws IOException {
        // 150 ticks give three chunks: the configuration chunk, ticks 1-100, and ticks 101-150
        // sealed by finish.
        Recorder recorder = record(folder, "rollover", CaptureMode.NORMAL, 150);
        Path archive = recorder.finish();

        assertNotNull(archive);
        // finish removes the working folder once the archive is written.
        assertFalse(Files.exists(folder.resolve("rollover")));
        int[] nextTicks = new int[1];
        // Exactly 0..149 in order proves the rollover neither drops nor repeats a packet.
        assertEquals(LongStream.range(0, 150).boxed().toList(), readGameTimes(archive, nextTicks));
        ReplayHealthReport health = ReplayHealthClassifier.classify(archive);
        assertEquals(ReplayHealthState.OK, health.state(), health.problems().toString());
        assertEquals(3, health.metadata().chunks.size());
        // Each chunk after the configuration starts with a snapshot replaying it.
        assertTrue(health.metadata().chunks.values().stream().skip(1).allMatch(chunk -> chunk.hasSnapshot == Boolean.TRUE));
        // One next_tick frame per recorded tick, summed over all chunks.
        assertEquals(health.metadata().totalTicks, nextTicks[0]);
    }

    @Test
    void rollingPruneKeepsOnlyTheRetainedSeconds() throws IOException {
        Recorder recorder = record(folder, "rolling", CaptureMode.ROLLING, 350);
        // Chunk saves run asynchronously, so the test waits for them before reading metadata.json
        // from disk.
        recorder.awaitSaverIdle();

        ReplayMetadata written = ReplayMetadata.read(folder.resolve("rolling/metadata.json"));
        // After 350 ticks the chunks starting at 1, 101 and 201 have been sealed and 301 is still
        // open; pruning has kept only the 201 chunk.
        assertEquals(List.of(201), written.chunks.values().stream().map(chunk -> chunk.startTick).toList());
        try (var files = Files.list(folder.resolve("rolling"))) {
            assertEquals(1, files.filter(file -> file.getFileName().toString().endsWith(ReplayChunkNames.PUBLIC_EXTENSION)).count());
        }
        // Finishing seals ticks 301-350, which leaves only that chunk in the window.
        int[] nextTicks = new int[1];
        assertEquals(301L, readGameTimes(recorder.finish(), nextTicks).getFirst());
    }

    @Test
    void truncatedOrCorruptChunkIsRefused() throws IOException {
        Path archive = record(folder, "damaged", CaptureMode.NORMAL, 20).finish();
        String chunkName;
        byte[] chunk;
        try (FileSystem zip = FileSystems.newFileSystem(archive)) {
            // The first metadata key is the configuration chunk that 20 ticks of recording always
            // produce.
            chunkName = ReplayMetadata.read(zip.getPath("/metadata.json")).chunks.keySet().iterator().next();
            chunk = Files.readAllBytes(zip.getPath("/" + chunkName));
        }

        // Dropping the last three bytes leaves the header readable, so construction succeeds and
        // the failure only surfaces as EOF while reading frames.
        ReplayReader truncated = new ReplayReader(Arrays.copyOf(chunk, chunk.length - 3));
        assertThrows(EOFException.class, () -> {
            while (truncated.nextFrame() != null) {
            }
        });
        byte[] corrupt = chunk.clone();
        // Flipping bits in the first byte breaks the header, so the constructor itself throws.
        corrupt[0] ^= 0x55;
        assertThrows(IOException.class, () -> new ReplayReader(corrupt));

        try (FileSystem zip = FileSystems.newFileSystem(archive)) {
            // The write only lands in the archive when the zip file system closes at the end of
            // this try block.
            Files.write(zip.getPath("/" + chunkName), Arrays.copyOf(chunk, chunk.length - 3));
        }
        ReplayHealthReport health = ReplayHealthClassifier.classify(archive);
        assertEquals(ReplayHealthState.DAMAGED, health.state());
        // The report must name the damaged chunk, not just flag the archive.
        assertTrue(health.problems().stream().anyMatch(problem -> problem.contains(chunkName)), health.problems().toString());
    }

    @Test
    void unfinishedRecordingWithOnlyOldMetadataIsRecovered() throws Exception {
        // 120 ticks seal the configuration chunk and the 1-100 chunk while ticks 101-119 sit in
        // the open chunk.
        Recorder recorder = record(folder, "crashed", CaptureMode.NORMAL, 120);
        recorder.awaitSaverIdle();
        Path recordFolder = folder.resolve("crashed");
        // Leaving only metadata.json.old mimics a crash between writing new metadata and replacing
        // the old file.
        Files.move(recordFolder.resolve("metadata.json"), recordFolder.resolve("metadata.json.old"));

        ReplayHealthReport health = ReplayHealthClassifier.classify(recordFolder);
        assertEquals(ReplayHealthState.RECOVERABLE, health.state());
        Path archive = ReplayExporter.archiveRecording(recordFolder, folder.resolve("replays"), "crashed");

        int[] nextTicks = new int[1];
        // 101 values, ticks 0 through 100, means recovery used the sealed chunks only; the
        // unsealed ticks are lost.
        assertEquals(LongStream.range(0, 101).boxed().toList(), readGameTimes(archive, nextTicks));
        assertEquals(ReplayHealthState.OK, ReplayHealthClassifier.classify(archive).state());
    }

    @Test
    void chatLinesWithAKeywordMarkTheirTickWhileEventMarkersAreOn() throws IOException {
        // Points the loader paths at the temp folder so the config used below is created there.
        FMLPaths.loadAbsolutePaths(folder);
        FlashReplayConfigV1.SubcategoryRecording recording = FlashReplay.getConfig().recording;
        recording.chatKeywordMarkers = true;
        // The list has a blank entry and mixed case; the expected markers show matching ignores
        // case and the empty item matches nothing.
        recording.chatKeywordList = "clutch, ,GG";
        try {
            Recorder recorder = record(folder, "chat", CaptureMode.NORMAL, 2);
            // The tick count is read before ticking, so a marker is keyed by the tick in which the
            // chat packet arrives.
            int systemTick = recorder.getWrittenTicks();
            recorder.writePacketAsync(new ClientboundSystemChatPacket(Component.literal("Player: gg that was a clutch"), false),
                    ConnectionProtocol.PLAY);
            recorder.tick();
            int playerTick = recorder.getWrittenTicks();
            recorder.writePacketAsync(new ClientboundPlayerChatPacket(new SignedMessageBody.Packed("CLUTCH"), null), ConnectionProtocol.PLAY);
            // A second packet in the same tick does not add a key; "see you tomorrow" contains no
            // keyword anyway.
            recorder.writePacketAsync(new ClientboundSystemChatPacket(Component.literal("see you tomorrow"), false), ConnectionProtocol.PLAY);
            recorder.tick();
            // With event markers off, the following "gg" produces no marker even though
            // chatKeywordMarkers stays on.
            recording.eventMarkersEnabled = false;
            recorder.writePacketAsync(new ClientboundSystemChatPacket(Component.literal("gg"), false), ConnectionProtocol.PLAY);
            recorder.tick();

            ReplayMetadata metadata = ReplayHealthClassifier.classify(recorder.finish()).metadata();
            assertEquals(List.of(systemTick, playerTick), List.copyOf(metadata.replayMarkers.keySet()));
            assertTrue(metadata.replayMarkers.values().stream().allMatch(marker -> marker.type() == ReplayMarker.MarkerType.CHAT_KEYWORD));
        } finally {
            recording.chatKeywordMarkers = false;
            recording.chatKeywordList = "";
            recording.eventMarkersEnabled = true;
        }
    }

    @Test
    void snapshotPlayerRowKeepsItsGameModeAndLatency() {
        PlayerInfo info = new PlayerInfo(new GameProfile(UUID.randomUUID(), "watcher"), false);
        info.setGameMode(GameType.SPECTATOR);
        info.setLatency(85);
        ByteBuf bytes = Unpooled.buffer();
        // The two empty lists leave only the one PlayerInfo, so the packet has a single row to
        // check after the encode/decode round trip.
        CODEC.encode(bytes, SnapshotPlayerInfoBuilder.build(List.of(info), List.of(), List.of()));

        ClientboundPlayerInfoUpdatePacket.Entry row = ((ClientboundPlayerInfoUpdatePacket) CODEC.decode(bytes)).entries().getFirst();
        // Game mode and latency have to survive CODEC encoding, not just the builder.
        assertEquals(List.of(GameType.SPECTATOR, 85), List.of(row.gameMode(), row.latency()));
    }

    @Test
    void aHealthChangeAloneIsRecorded() {
        ClientPacketListener connection = new ClientPacketListener(RegistryAccess.EMPTY);
        LocalPlayer player = new LocalPlayer(Minecraft.getInstance(), new ClientLevel(connection,
                new ClientLevel.ClientLevelData(Difficulty.NORMAL, false, false), Level.OVERWORLD, RegistryAccess.EMPTY, 2), connection);
        LocalPlayerHotbarStatsTracker tracker = new LocalPlayerHotbarStatsTracker();
        // The first call records a baseline into a throwaway list, so the next call reports only
        // what changed since then.
        tracker.track(player, new ArrayList<>());
        player.setHealth(7.0F);

        List<Packet<? super ClientGamePacketListener>> packets = new ArrayList<>();
        tracker.track(player, packets);
        // The cast fails if any other packet type is emitted, so this checks that the health
        // change yields exactly one health packet.
        assertEquals(List.of(7.0F), packets.stream().map(packet -> ((ClientboundSetHealthPacket) packet).getHealth()).toList());
    }
}
