/*
 * Plays replays made by the Recorder in a temporary folder through ReplayServer, ticking the
 * server by hand on the test thread. record() writes a configuration packet, an optional login and
 * a chunk boundary, then for each tick a PROBE action whose handler logs the replay tick and value
 * into LOG. Tests compare LOG, the replay tick, pause flags and the packets sent to viewers. Every
 * test shares LOG, the registered PROBE and the global config flag for packet filtering. Servers
 * go into opened so teardown can stop them and reset the client singleton. Viewers join either
 * through a Connection that dispatches custom payloads to the registered handlers, or through one
 * that only collects packets.
 */
package com.mivefen.flashreplay.playback;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.FlashReplayDataDirectories;
import com.mivefen.flashreplay.action.Action;
import com.mivefen.flashreplay.action.ActionCreateLocalPlayer;
import com.mivefen.flashreplay.action.ActionRegistry;
import com.mivefen.flashreplay.capture.CaptureMode;
import com.mivefen.flashreplay.capture.CapturePolicy;
import com.mivefen.flashreplay.combo_options.AudioCodec;
import com.mivefen.flashreplay.combo_options.LetterboxRatio;
import com.mivefen.flashreplay.combo_options.VideoCodec;
import com.mivefen.flashreplay.combo_options.VideoContainer;
import com.mivefen.flashreplay.configuration.FlashReplayConfigV1;
import com.mivefen.flashreplay.editor.ui.windows.TimelinePlaybackShortcuts;
import com.mivefen.flashreplay.exporting.ExportJob;
import com.mivefen.flashreplay.exporting.ExportSettings;
import com.mivefen.flashreplay.exporting.deliverable.ExportDeliverable;
import com.mivefen.flashreplay.exporting.deliverable.ExportDeliverableCatalog;
import com.mivefen.flashreplay.exporting.deliverable.ExportDeliverableStatus;
import com.mivefen.flashreplay.ext.MinecraftExt;
import com.mivefen.flashreplay.packet.ReplayRawCustomPayload;
import com.mivefen.flashreplay.playback.seek.FastSeekRestoreResult;
import com.mivefen.flashreplay.playback.seek.KeyframeLocalPlayerSnapshot;
import com.mivefen.flashreplay.record.Recorder;
import com.mivefen.flashreplay.record.ReplayMetadata;
import com.mivefen.flashreplay.state.DialogueCue;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;
import com.mivefen.flashreplay.visuals.InterfaceLayerEventHandler;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.Lifecycle;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.configuration.ClientboundUpdateEnabledFeaturesPacket;
import net.minecraft.network.protocol.configuration.ConfigurationProtocols;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundMoveEntityPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.network.protocol.game.CommonPlayerSpawnInfo;
import net.minecraft.network.protocol.game.GameProtocols;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.RegistryLayer;
import net.minecraft.server.Services;
import net.minecraft.server.WorldStem;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.progress.LevelLoadListener;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.HandlerThread;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Replays written by the project's Recorder, played through ReplayServer on the stand-in server.
 * Each recorded tick i (1 to 10) holds a probe frame with i; playing it logs "replayTick:i".
 * Chunks: c0 = [0, 1) without a snapshot (the recorder has no live world when it opens it),
 * c1 = [1, 6) and c2 = [6, 11), whose snapshots hold the recorded configuration.
 */
public class ReplayServerPlaybackTest {
    /**
     * Shared by every test and cleared before each; entries have the form "replayTick:value".
     */
    private static final List<String> LOG = new ArrayList<>();
    /**
     * The probe's payload is a single varint, and handle() pairs it with the tick the server is
     * playing, so tick i of record() logs "i:i".
     */
    private static final Action PROBE = new Action() {
        private final Identifier name = Identifier.fromNamespaceAndPath("flashreplay_test", "probe");

        @Override
        public Identifier name() {
            return name;
        }

        @Override
        public void handle(ReplayServer replayServer, RegistryFriendlyByteBuf friendlyByteBuf) {
            LOG.add(replayServer.getReplayTick() + ":" + friendlyByteBuf.readVarInt());
        }
    };

    @TempDir
    Path folder;
    /**
     * Servers opened by a test; stopServers stops each one after it.
     */
    private final List<ReplayServer> opened = new ArrayList<>();
    /** Game packets recorded in the tick of their key. */
    private final Map<Integer, List<Packet<?>>> extraPackets = new HashMap<>();
    private final FlashReplayConfigV1.SubcategoryInternal internal = FlashReplay.getConfig().internal;
    /**
     * The flag's value on entry, restored in teardown because the config object is global.
     */
    private final boolean filter = internal.filterUnnecessaryPackets;
    /** The ids of the payloads the client of {@link #joinViewer} has been handed, in order. */
    private final List<String> delivered = new CopyOnWriteArrayList<>();

    @BeforeEach
    void registerProbe() {
        // Registers the probe before any replay is read so its actions decode.
        ActionRegistry.register(PROBE);
        LOG.clear();
        // The packet filter needs the Connection mixin, which a plain JVM does not apply.
        internal.filterUnnecessaryPackets = false;
    }

    @AfterEach
    void stopServers() {
        // Servers are stopped before the client is disconnected; updateIsInReplay then reads the
        // cleared state.
        opened.forEach(ReplayServer::stopServer);
        internal.filterUnnecessaryPackets = filter;
        Minecraft.getInstance().disconnectFromWorld(Component.empty());
        FlashReplay.updateIsInReplay();
    }

    private Path record() throws IOException {
        // Defaults: no registries, 10 ticks, c1 closing after tick 5 and no login, which gives the
        // three chunks of the class comment.
        return record(RegistryAccess.EMPTY, 10, 5, null);
    }

    /**
     * A login, when given, is written into c0 so every later snapshot replays it; the local player
     * it names is created at tick 1. c1 ends after tick boundaryAfter (none if -1).
     */
    private Path record(RegistryAccess access, int ticks, int boundaryAfter, @Nullable ClientboundLoginPacket login) throws IOException {
        ReplayMetadata metadata = new ReplayMetadata();
        metadata.name = "playback";
        // Chunks are written under folder/recording and the finished archive under folder/replays;
        // both codecs are bound to the same registry access that playback must decode with.
        Recorder recorder = new Recorder(folder.resolve("recording"), folder.resolve("replays"), metadata, access,
                GameProtocols.CLIENTBOUND_TEMPLATE.bind(RegistryFriendlyByteBuf.decorator(access)).codec(),
                ConfigurationProtocols.CLIENTBOUND.codec(), new CapturePolicy(CaptureMode.NORMAL, 60, 0));
        // This features packet is the configuration that each later chunk snapshot carries; the
        // jump-back test expects exactly one configuration packet.
        recorder.writePacketAsync(new ClientboundUpdateEnabledFeaturesPacket(Set.of(Identifier.withDefaultNamespace("vanilla"))),
                ConnectionProtocol.CONFIGURATION);
        recorder.writePacketAsync(login, ConnectionProtocol.PLAY);
        // A boundary followed by one tick closes c0 before any probe is written.
        recorder.requestChunkBoundary();
        recorder.tick();
        UUID player = UUID.randomUUID();
        // Within one tick the order is local player, extra packets, probe, optional boundary, then
        // tick(); the boundary comes after the probe, so tick boundaryAfter ends the old chunk.
        for (int i = 1; i <= ticks; i++) {
            // A fresh effectively final copy for the lambda, which runs later on the recorder's
            // writer.
            int value = i;
            if (i == 1 && login != null) {
                recorder.submitCustomTask(writer -> {
                    writer.startAction(ActionCreateLocalPlayer.INSTANCE);
                    // The local player is placed at (0, 64, 0) with a fresh random id and the
                    // profile name "recorder".
                    new KeyframeLocalPlayerSnapshot(player, 0.0, 64.0, 0.0, 0.0F, 0.0F, 0.0F, Vec3.ZERO,
                            new GameProfile(player, "recorder"), 0).writeTo(writer.friendlyByteBuf());
                    writer.finishAction(ActionCreateLocalPlayer.INSTANCE);
                });
            }
            // Ticks with no entry in extraPackets write nothing extra.
            extraPackets.getOrDefault(i, List.of()).forEach(packet -> recorder.writePacketAsync(packet, ConnectionProtocol.PLAY));
            recorder.submitCustomTask(writer -> {
                writer.startAction(PROBE);
                writer.friendlyByteBuf().writeVarInt(value);
                writer.finishAction(PROBE);
            });
            if (i == boundaryAfter) {
                recorder.requestChunkBoundary();
            }
            recorder.tick();
        }
        return recorder.finish();
    }

    private ReplayServer open(Path replay) throws IOException {
        return open(replay, null);
    }

    private ReplayServer open(Path replay, @Nullable WorldStem worldStem) throws IOException {
        ReplayServer server = openReplay(replay, worldStem);
        opened.add(server);
        return server;
    }

    /** A replay server for the replay, on this thread; the caller stops it. */
    public static ReplayServer openReplay(Path replay, @Nullable WorldStem worldStem) throws IOException {
        // The current thread is given as the server thread, so tickServer calls from tests run on
        // it; Services.offline() and a no-op load listener keep the server off the network.
        return new ReplayServer(Thread.currentThread(), Minecraft.getInstance(), null, null, worldStem, Services.offline(),
                LevelLoadListener.NOOP, new MinecraftExt.StartReplayServerInfo(UUID.randomUUID(), replay));
    }

    /**
     * Joins a viewer whose client is this JVM's, in the replay: each payload sent to the viewer goes
     * to the handler the mod registered on its start, run on the sending thread (NeoForge's network
     * thread) or queued for the client thread, as registered.
     */
    private ReplayPlayer joinViewer(ReplayServer server, ClientPacketListener client) throws Exception {
        // The payload registrations carry the id, handler and thread that dispatch in send() looks
        // up.
        List<PayloadRegistrar.Registration<?>> payloads = Launcher.run(folder, 0).payloads();
        ReplayPlayer viewer = new ReplayPlayer(server, new ServerLevel(server, null, Level.OVERWORLD),
                new GameProfile(UUID.randomUUID(), "viewer"), ClientInformation.createDefault());
        // Only custom payload packets are handled; all other packets sent to the viewer are
        // dropped. A payload id with no registration makes orElseThrow fail on the sending thread.
        Connection toClient = new Connection(PacketFlow.SERVERBOUND) {
            @Override
            @SuppressWarnings("unchecked")
            public void send(Packet<?> packet, @Nullable ChannelFutureListener listener, boolean flush) {
                if (packet instanceof ClientboundCustomPayloadPacket(CustomPacketPayload payload)) {
                    PayloadRegistrar.Registration<?> registration = payloads.stream()
                            .filter(registered -> registered.id().equals(payload.type().id())).findFirst().orElseThrow();
                    // The id's path is logged so the export test can check that
                    // finished_server_tick arrived.
                    delivered.add(registration.id().getPath());
                    // Handlers are called with no context object.
                    Runnable handle = () -> ((IPayloadHandler<CustomPacketPayload>) registration.handler()).handle(payload, null);
                    // Network-thread handlers run inline; the rest are queued on the client and
                    // run only when it processes its task queue.
                    if (registration.thread() == HandlerThread.NETWORK) {
                        handle.run();
                    } else {
                        Minecraft.getInstance().execute(handle);
                    }
                }
            }
        };
        // The listener is built only to connect the viewer to toClient; its reference is not kept.
        new ServerGamePacketListenerImpl(server, toClient, viewer, CommonListenerCookie.createInitial(viewer.getGameProfile(), false));
        // Added straight to the player list, unlike the other joinViewer, which goes through
        // placeNewPlayer.
        server.getPlayerList().getPlayers().add(viewer);
        Minecraft minecraft = Minecraft.getInstance();
        // The client is pointed at this server before updateIsInReplay so the in-replay check sees
        // it, then given the connection and a client level for incoming packets.
        minecraft.setSingleplayerServer(server);
        FlashReplay.updateIsInReplay();
        minecraft.setConnection(client);
        minecraft.level = new ClientLevel(client, new ClientLevel.ClientLevelData(Difficulty.NORMAL, false, false), Level.OVERWORLD, RegistryAccess.EMPTY, 2);
        return viewer;
    }

    private static void tick(ReplayServer server, int count) {
        for (int i = 0; i < count; i++) {
            // The supplier always reports time left, so each call runs one full server tick.
            server.tickServer(() -> true);
        }
    }

    /**
     * Builds the expected LOG, e.g. probes(2, 4) gives "2:2", "3:3", "4:4".
     */
    private static List<String> probes(int from, int to) {
        List<String> expected = new ArrayList<>();
        for (int i = from; i <= to; i++) {
            expected.add(i + ":" + i);
        }
        return expected;
    }

    @Test
    void playsTheRecordingTickByTickWithItsActionsInOrder() throws IOException {
        ReplayServer server = open(record());
        // Eleven ticks: c0's tick 0 plus the ten probe ticks.
        assertEquals(11, server.getTotalReplayTicks());

        // Playback starts at the first chunk with a snapshot, one replay tick per server tick.
        tick(server, 1);
        // The first server tick seeks to c1's snapshot at tick 1, plays tick 1 and leaves the
        // replay at tick 2.
        assertEquals(2, server.getReplayTick());
        assertEquals(probes(1, 1), LOG);
        // Twelve ticks is more than the nine left, showing that the end stops playback at 11
        // instead of running past it.
        tick(server, 12);
        assertEquals(probes(1, 10), LOG);
        assertEquals(11, server.getReplayTick());
        assertTrue(server.replayPaused, "the end of the replay pauses it");
    }

    @Test
    void pauseHoldsTheTickUntilStarted() throws IOException {
        ReplayServer server = open(record());
        tick(server, 3);
        server.requestReplayPause();
        tick(server, 3);
        // Three paused ticks change nothing: still at 4 with probes 1 to 3.
        assertEquals(4, server.getReplayTick());
        assertEquals(probes(1, 3), LOG);

        server.requestReplayStart();
        tick(server, 1);
        // After start, one tick plays tick 4.
        assertEquals(5, server.getReplayTick());
        assertEquals(probes(1, 4), LOG);
    }

    @Test
    void jumpBackReplaysFromTheTargetChunksSnapshot() throws IOException {
        ReplayServer server = open(record());
        tick(server, 8);
        // Eight ticks have played probes 1 to 8, leaving the replay at 9.
        assertEquals(9, server.getReplayTick());
        LOG.clear();

        // Tick 3 lies in c1: the world is cleared, c1's snapshot (the recorded configuration) is
        // played and its ticks 1 and 2 again, nothing of c2.
        server.goToReplayTick(3);
        tick(server, 1);
        assertEquals(3, server.getReplayTick());
        assertEquals(probes(1, 2), LOG);
        assertEquals(1, server.flashReplay$configurationPacketHandler().packets().size());
        // Playback resumes normally from 3, adding ticks 3 and 4.
        tick(server, 2);
        assertEquals(probes(1, 4), LOG);
    }

    /** Registries that know the overworld's dimension type. */
    public static RegistryAccess.Frozen overworldRegistries() {
        // Holds only the overworld dimension type, which the recorded login's spawn info refers
        // to.
        MappedRegistry<DimensionType> dimensionTypes = new MappedRegistry<>(Registries.DIMENSION_TYPE, Lifecycle.stable());
        dimensionTypes.register(ResourceKey.create(Registries.DIMENSION_TYPE, Identifier.withDefaultNamespace("overworld")), new DimensionType());
        return new RegistryAccess.ImmutableRegistryAccess(List.of(dimensionTypes)).freeze();
    }

    /** A world to open a replay in, with the given registries. */
    public static WorldStem worldStem(RegistryAccess.Frozen access) {
        PrimaryLevelData levelData = new PrimaryLevelData(new LevelSettings("warm", GameType.SPECTATOR, false, Difficulty.NORMAL,
                false, new GameRules(FeatureFlags.DEFAULT_FLAGS), null), new WorldOptions(0L, false, false),
                PrimaryLevelData.SpecialWorldProperty.NONE, Lifecycle.stable());
        // The default layered registries with their worldgen layer replaced by the given one, so
        // the overworld dimension type resolves on the server.
        return new WorldStem(null, null, RegistryLayer.createRegistryAccess().replaceFrom(RegistryLayer.WORLDGEN, access), levelData);
    }

    /** A replay whose recorded player (id 42, named "recorder") joins the overworld of a world at tick 1. */
    private ReplayServer openWorld(int ticks, int boundaryAfter) throws IOException {
        RegistryAccess.Frozen access = overworldRegistries();
        Holder<DimensionType> overworld = access.lookupOrThrow(Registries.DIMENSION_TYPE)
                .getOrThrow(ResourceKey.create(Registries.DIMENSION_TYPE, Identifier.withDefaultNamespace("overworld")));
        // The login's player id is 42, spawned in the overworld; the dimension type holder comes
        // from the same registries the replay is recorded and opened with.
        ClientboundLoginPacket login = new ClientboundLoginPacket(42, false, Set.of(Level.OVERWORLD), 20, 8, 8, false, true, false,
                new CommonPlayerSpawnInfo(overworld, Level.OVERWORLD, 0L, GameType.SURVIVAL, null, false, false, Optional.empty(), 0, 63), false);
        return open(record(access, ticks, boundaryAfter, login), worldStem(access));
    }

    @Test
    void warmJumpLandsOnTheTickInTheColdJumpsState() throws IOException {
        // With no boundary, every tick after 0 lies in one chunk, so a cold jump to 105 replays
        // from its snapshot through tick 104.
        ReplayServer server = openWorld(110, -1);
        // Playing on past tick 100 captures a warm keyframe there.
        tick(server, 110);

        server.goToReplayTick(105);
        tick(server, 1);
        assertEquals(105, server.getReplayTick());
        // RESTORED shows the jump came from the keyframe taken after tick 100.
        assertEquals(FastSeekRestoreResult.Status.RESTORED, server.getFastSeekDiagnostics(105).restoreResult().status());
        ReplayServer.TargetParityFingerprint warm = server.flashReplay$captureCurrentParityFingerprint();
        // Cleared so warmLog holds only the three ticks played after the jump.
        LOG.clear();
        tick(server, 3);
        List<String> warmLog = new ArrayList<>(LOG);

        // With keyframe restore off, the same jump must take the cold path through the chunk
        // snapshot.
        server.flashReplay$setFastSeekKeyframeRestoreEnabled(false);
        server.goToReplayTick(105);
        tick(server, 1);
        assertEquals(105, server.getReplayTick());
        assertEquals(FastSeekRestoreResult.Status.SKIPPED_NO_KEYFRAME_PLAN, server.getFastSeekDiagnostics(105).restoreResult().status());
        ReplayServer.TargetParityFingerprint cold = server.flashReplay$captureCurrentParityFingerprint();
        // Both paths must leave identical state; summary(5) goes into the failure message.
        assertTrue(server.flashReplay$compareTargetParity(warm, cold).exactMatch(),
                server.flashReplay$compareTargetParity(warm, cold).summary(5));
        LOG.clear();
        tick(server, 3);
        assertEquals(probes(105, 107), warmLog);
        // The three ticks after each jump must log the same probes, 105 to 107.
        assertEquals(warmLog, LOG);
    }

    /** Logs a viewer in with the given profile as the login listener hands it on; what it is sent goes to received. */
    private static ReplayPlayer joinViewer(ReplayServer server, GameProfile profile, List<Packet<?>> received) {
        Connection connection = new Connection(PacketFlow.SERVERBOUND) {
            @Override
            public void send(Packet<?> packet, @Nullable ChannelFutureListener listener, boolean flush) {
                // Every packet sent to this viewer is kept; custom payloads are not dispatched.
                received.add(packet);
            }
        };
        server.getPlayerList().placeNewPlayer(connection, new ServerPlayer(server, server.overworld(), profile,
                ClientInformation.createDefault()), CommonListenerCookie.createInitial(profile, false));
        // Relies on placeNewPlayer having appended the new viewer last.
        return server.getReplayViewers().getLast();
    }

    @Test
    void recordedRiderStaysOnItsVehicleAfterASeek() throws IOException {
        // Tick 2: a cow carrying an armor stand, and a cow that comes and goes in that tick. The
        // passengers packet is read from its wire form.
        FriendlyByteBuf passengers = new FriendlyByteBuf(Unpooled.buffer());
        // Wire form of the passengers packet: vehicle id 100, then a one-element array holding
        // rider 101.
        passengers.writeVarInt(100);
        passengers.writeVarIntArray(new int[]{101});
        // At tick 2: cow 100 at y 64, armor stand 101 at y 65 riding it, and cow 102 added and
        // removed within the same tick.
        extraPackets.put(2, List.of(
                new ClientboundAddEntityPacket(100, UUID.randomUUID(), 0, 64, 0, 0, 0, EntityType.COW, 0, Vec3.ZERO, 0),
                new ClientboundAddEntityPacket(101, UUID.randomUUID(), 0, 65, 0, 0, 0, EntityType.ARMOR_STAND, 0, Vec3.ZERO, 0),
                ClientboundSetPassengersPacket.STREAM_CODEC.decode(passengers),
                new ClientboundAddEntityPacket(102, UUID.randomUUID(), 4, 64, 0, 0, 0, EntityType.COW, 0, Vec3.ZERO, 0),
                new ClientboundRemoveEntitiesPacket(102)));
        // Boundary after tick 5, so tick 3 lies in c1 and the jump below replays c1's snapshot and
        // tick 2.
        ReplayServer server = openWorld(10, 5);
        tick(server, 4);
        List<Packet<?>> received = new ArrayList<>();
        joinViewer(server, ReplayServerLoginPolicy.viewerProfileForLoginName("viewer"), received);

        // Drops the login packets so only what the seek sends is checked.
        received.clear();
        server.goToReplayTick(3);
        tick(server, 1);
        // The client seats riders only on entities it already has.
        Set<Integer> added = new HashSet<>();
        boolean seated = false;
        // seated is set from the passengers packet for vehicle 100 and is true only if both 100
        // and 101 were added earlier in the stream; a later such packet overrides an earlier one.
        for (Packet<?> packet : received) {
            if (packet instanceof ClientboundAddEntityPacket add) {
                added.add(add.getId());
            } else if (packet instanceof ClientboundSetPassengersPacket ride && ride.getVehicle() == 100) {
                seated = added.containsAll(List.of(100, 101));
            }
        }
        assertTrue(seated, "the viewer got the passengers before the vehicle or rider");
        assertNull(server.overworld().getEntity(102), "the cow removed in the tick it came stays in the replay");
    }

    @Test
    void moveOfAnEntityAddedInTheSameTickIsLeftToMoveEntities() throws IOException {
        // Ten ticks with c1 ending after tick 5; two ticks put the replay inside c1.
        ReplayServer server = openWorld(10, 5);
        tick(server, 2);
        List<Packet<?>> received = new ArrayList<>();
        joinViewer(server, ReplayServerLoginPolicy.viewerProfileForLoginName("viewer"), received);

        // The cow stays pending until the tick's end; the server moves it from then on.
        server.gamePacketHandler.handleAddEntity(new ClientboundAddEntityPacket(100, UUID.randomUUID(), 0, 64, 0, 0, 0, EntityType.COW, 0, Vec3.ZERO, 0));
        // 4096 is one block along x in the packet's fixed-point delta. The braces make an
        // anonymous subclass, since the packet's own constructor cannot be used directly here.
        server.gamePacketHandler.handleMoveEntity(new ClientboundMoveEntityPacket(100, (short) 4096, (short) 0, (short) 0, (byte) 0, (byte) 0, true, false, true) {});
        assertFalse(received.stream().anyMatch(ClientboundMoveEntityPacket.class::isInstance), "the viewer was sent the move as well");
    }

    @Test
    void viewerAndRecordedPlayerKeepTheirOwnProfilesInTheLevel() throws IOException {
        ReplayServer server = openWorld(10, 5);
        tick(server, 2);
        // Entity 42 is the player created from the recorded login.
        ServerPlayer recorded = (ServerPlayer) server.overworld().getEntity(42);
        // In the user's own replay, the user logs in under the recorded player's name.
        ReplayPlayer viewer = joinViewer(server, ReplayServerLoginPolicy.viewerProfileForLoginName(recorded.getGameProfile().name()),
                new ArrayList<>());

        // Logging in under the recorded name must not take over the recorded player's UUID, and
        // the viewer gets the fixed viewer name.
        assertNotEquals(recorded.getUUID(), viewer.getUUID());
        assertEquals(ReplayServerLoginPolicy.viewerName(), viewer.getGameProfile().name());
        // Each entity is still found under its own UUID, so neither replaced the other in the
        // level.
        assertSame(recorded, server.overworld().getEntities().get(recorded.getUUID()));
        assertSame(viewer, server.overworld().getEntities().get(viewer.getUUID()));
    }

    @Test
    void speedChangeSetsTheServerTickRateWithKeyframesFirst() throws IOException {
        ReplayServer server = open(record());
        // The two flag values keep separate desired rates: the true one set here is 40.
        server.setDesiredTickRate(40.0f, true);
        tick(server, 1);
        assertEquals(40.0f, server.tickRateManager().tickrate());

        server.setDesiredTickRate(10.0f, false);
        tick(server, 1);
        // The later call with false sets the server to 10 while the rate stored for true still
        // reads 40.
        assertEquals(10.0f, server.tickRateManager().tickrate());
        assertEquals(40.0f, server.getDesiredTickRate(true));
    }

    @Test
    void playbackShortcutsPauseChangeTheSpeedAndStep() throws IOException {
        ReplayServer server = open(record());
        // Three ticks leave the replay at 4; once paused, two more ticks do not move it.
        tick(server, 3);
        TimelinePlaybackShortcuts.playPause(server);
        tick(server, 2);
        assertTrue(server.replayPaused);
        assertEquals(4, server.getReplayTick());

        // One speed-up step sets the desired rate for true to 40.
        TimelinePlaybackShortcuts.speedUp(server);
        assertEquals(40.0f, server.getDesiredTickRate(true));

        // A step backward from 4 lands on 3 after the next tick.
        TimelinePlaybackShortcuts.stepBackward(server);
        tick(server, 1);
        assertEquals(3, server.getReplayTick());
        // A one-second jump from tick 3 stops at the end of the 11-tick replay.
        TimelinePlaybackShortcuts.jumpForwardSecond(server);
        tick(server, 1);
        assertEquals(server.getTotalReplayTicks(), server.getReplayTick());
    }

    @Test
    void guiHookDrawsLetterboxBarsAndTheActiveCaptionDuringAnExport() throws IOException {
        // The editor state is saved under this game folder when it is closed.
        FMLPaths.loadAbsolutePaths(folder);
        ReplayServer server = open(record());
        // Five ticks leave the replay at tick 6, where the caption is checked.
        tick(server, 5);
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.setSingleplayerServer(server);
        FlashReplay.updateIsInReplay();
        EditorState state = EditorStateManager.get(UUID.randomUUID());
        // "Hello there" spans 4 to 8 and "Later" 8 to 10, so at tick 6 only the first is due.
        state.addDialogueCue(new DialogueCue("Hello there", 4, 8, null));
        state.addDialogueCue(new DialogueCue("Later", 8, 10, null));
        state.replayVisuals.letterboxRatio = LetterboxRatio.ASPECT_239_1;
        ExportJob job = FlashReplay.startExportJobIfIdle(new ExportSettings("gui", state, Vec3.ZERO, 0f, 0f, 64, 36, 0, 10, 24,
                false, VideoContainer.MP4, VideoCodec.H264, "libx264", 0, false, false, false, false, false, AudioCodec.AAC,
                folder.resolve("gui.mp4"), null));
        List<String> drawn = new ArrayList<>();
        // The overrides record each fill as its rectangle and each string as its text and position
        // instead of drawing.
        GuiGraphics graphics = new GuiGraphics(minecraft, null, 0, 0) {
            @Override
            public void fill(int x0, int y0, int x1, int y1, int color) {
                drawn.add(x0 + " " + y0 + " " + x1 + " " + y1);
            }

            @Override
            public void drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
                StringBuilder line = new StringBuilder();
                // appendCodePoint returns the builder, never null, so the sink always returns true
                // and every code point of the line is visited.
                text.accept((index, style, codePoint) -> line.appendCodePoint(codePoint) != null);
                drawn.add(line + " at " + x + " " + y);
            }
        };
        // A fresh bus holding only the interface layer handler, so the posted event reaches
        // nothing else.
        IEventBus gameBus = BusBuilder.builder().build();
        InterfaceLayerEventHandler.register(gameBus);
        try {
            gameBus.post(new RenderGuiEvent.Post(graphics));
        } finally {
            // The export job, server link, in-replay flag and editor state are reset even if
            // posting the event throws.
            FlashReplay.finishExportJob(job);
            minecraft.setSingleplayerServer(null);
            FlashReplay.updateIsInReplay();
            EditorStateManager.reset();
        }
        // 854x480 at 2.39:1 keeps 357 rows between two 61-row bars; at tick 6 only the first cue
        // shows, on its background 32 rows above the bottom, over the lower bar.
        assertEquals(List.of("0 0 854 61", "0 419 854 480", "390 436 464 450", "Hello there at 394 438"), drawn);
    }

    @Test
    void jumpPastTheEndLandsOnTheLastTick() throws IOException {
        ReplayServer server = open(record());
        // One tick plays tick 1 before the jump.
        tick(server, 1);
        server.goToReplayTick(1000);
        tick(server, 1);
        // The target clamps to the end, which is reached from the last chunk's snapshot.
        assertEquals(server.getTotalReplayTicks(), server.getReplayTick());
        // After 1 the log skips straight to c2's ticks 6 to 10; ticks 2 to 5 are never played.
        List<String> expected = probes(1, 1);
        expected.addAll(probes(6, 10));
        assertEquals(expected, LOG);
    }

    @Test
    void tornChunkPausesOnItsLastWholeTick() throws IOException {
        Path archive = record();
        try (FileSystem zip = FileSystems.newFileSystem(archive)) {
            // The last frame (c2's final next_tick) loses three of its five bytes.
            Path chunk = zip.getPath("c2.flashreplay");
            byte[] bytes = Files.readAllBytes(chunk);
            // Closing the zip file system writes the truncated chunk back into the archive.
            Files.write(chunk, Arrays.copyOf(bytes, bytes.length - 3));
        }
        ReplayServer server = open(archive);
        tick(server, 12);
        // All ten probes still play; only the final tick advance, which lived in the cut frame, is
        // lost.
        assertEquals(probes(1, 10), LOG);
        // Playback stops at 10, paused and no longer fast-forwarding, instead of reaching the end
        // at 11.
        assertEquals(10, server.getReplayTick());
        assertTrue(server.replayPaused);
        assertFalse(server.fastForwarding);
    }

    @Test
    void spectatedPlayersHotbarSlotExperienceAndFoodReachTheClientPlayer() throws Exception {
        ReplayServer server = open(record());
        // This join also sets Minecraft.getInstance().level, which is read below.
        ReplayPlayer viewer = joinViewer(server, new ClientPacketListener(RegistryAccess.EMPTY));
        ServerPlayer recorded = new ServerPlayer(server, viewer.level(), new GameProfile(UUID.randomUUID(), "recorded"),
                ClientInformation.createDefault());
        // The recorded player's state: a bow in selected slot 4, experience 0.25, 40 and level 3,
        // food 6 with saturation 1.5.
        recorded.getInventory().setItem(4, new ItemStack(Items.BOW));
        recorded.getInventory().setSelectedSlot(4);
        recorded.experienceProgress = 0.25F;
        recorded.totalExperience = 40;
        recorded.experienceLevel = 3;
        recorded.getFoodData().setFoodLevel(6);
        recorded.getFoodData().setSaturation(1.5F);
        ClientLevel level = Minecraft.getInstance().level;
        RemotePlayer seen = new RemotePlayer(level, recorded.getGameProfile());
        // The client copy shares the recorded player's entity id, so packets addressed by id land
        // on seen.
        seen.setId(recorded.getId());
        level.addEntity(seen);

        // The viewer takes the recorded player's view: the server sends its first-person data.
        viewer.setCamera(recorded);
        // One viewer tick with the recorded player as camera sends its first-person data through
        // the payload handlers.
        viewer.tick();

        assertEquals(Items.BOW, seen.getInventory().getItem(4).getItem());
        assertEquals(4, seen.getInventory().getSelectedSlot());
        assertEquals(List.of(0.25F, 40, 3), List.of(seen.experienceProgress, seen.totalExperience, seen.experienceLevel));
        assertEquals(List.of(6, 1.5F), List.of(seen.getFoodData().getFoodLevel(), seen.getFoodData().getSaturationLevel()));
    }

    @Test
    void recordedPacketOfARawPayloadIsHandledByTheClientsListener() throws Exception {
        List<Packet<?>> handled = new ArrayList<>();
        ReplayServer server = open(record());
        // The client listener records every set-time packet it is given.
        ReplayPlayer viewer = joinViewer(server, new ClientPacketListener(RegistryAccess.EMPTY) {
            @Override
            public void handleSetTime(ClientboundSetTimePacket packet) {
                handled.add(packet);
            }
        });
        ClientboundSetTimePacket recorded = new ClientboundSetTimePacket(1200L, 6000L, true);
        ByteBuf bytes = Unpooled.buffer();
        // The packet is encoded with the same clientbound play codec record() uses, giving its raw
        // wire bytes.
        GameProtocols.CLIENTBOUND_TEMPLATE.bind(RegistryFriendlyByteBuf.decorator(RegistryAccess.EMPTY)).codec().encode(bytes, recorded);
        // The raw bytes are added to the snapshot's custom payloads, as a recorded packet would
        // be.
        server.customPacketsInSnapshot.add(new ReplayRawCustomPayload(ByteBufUtil.getBytes(bytes), false));

        // A viewer gets the snapshot's recorded payloads with its level info.
        server.getPlayerList().sendLevelInfo(viewer, viewer.level());

        // Exactly one packet, equal to the one encoded, must reach the client's handler.
        assertEquals(List.of(recorded), handled);
    }

    @Test
    @Timeout(60)
    void exportFrameWaitsForTheSoughtTicksFinishAndAFailedSeekEndsTheExportWithItsCause() throws Exception {
        Path archive = record();
        try (FileSystem zip = FileSystems.newFileSystem(archive)) {
            // Without c2 the replay still opens, but any seek into ticks 6 to 10 fails.
            Files.delete(zip.getPath("c2.flashreplay"));
        }
        ReplayServer server = open(archive);
        joinViewer(server, new ClientPacketListener(RegistryAccess.EMPTY));
        // Paused, so the replay tick moves only through the export's seeks.
        server.requestReplayPause();
        tick(server, 1);
        // The server runs its loop on its own thread while the export waits on the client's: as
        // the game's, it waits for tasks (and jumps) until its next tick is due, here at 4 ticks
        // a second so a frame that did not wait would be drawn before the sought tick's sync.
        AtomicBoolean serving = new AtomicBoolean(true);
        // The loop keeps handling tasks for 250 ms before each tick and runs until serving is
        // cleared.
        Thread serverThread = new Thread(() -> {
            while (serving.get()) {
                long nextTick = System.nanoTime() + 250_000_000L;
                while (System.nanoTime() < nextTick) {
                    server.waitForTasks();
                }
                server.tickServer(() -> true);
            }
        });
        serverThread.start();
        // A client-side frame timer running at 20 ticks a second.
        DeltaTracker.Timer timer = new DeltaTracker.Timer(20f, 0L);
        try {
            // A still export of tick 3: the first call draws the frame and returns true, the
            // second returns false as nothing is left.
            ExportJob still = FlashReplay.startExportJobIfIdle(stillAt(3));
            assertTrue(still.renderNextFrame(timer));
            // The frame was drawn once the server had told the client that the sought tick was sent.
            assertTrue(delivered.contains("finished_server_tick"), delivered.toString());
            assertEquals(3, server.getReplayTick());
            assertFalse(still.renderNextFrame(timer));
            // The still is written as still3.png.
            assertTrue(Files.exists(folder.resolve("still3.png")));

            // Tick 8 lies in c2, whose file is gone: the seek fails, and the export with it.
            assertFalse(FlashReplay.startExportJobIfIdle(stillAt(8)).renderNextFrame(timer));
        } finally {
            // Stopping and joining in finally keeps the server thread from outliving the test.
            serving.set(false);
            serverThread.join();
        }
        // The failed export is looked up in the deliverables catalog under the public data
        // directory.
        ExportDeliverable failed = new ExportDeliverableCatalog(FlashReplayDataDirectories.exportDeliverablesCatalogFile(
                FlashReplay.getPublicDataDirectory())).records().stream()
                .filter(record -> record.status() == ExportDeliverableStatus.FAILED).findFirst().orElseThrow();
        // The first validation issue must name the missing chunk.
        assertTrue(failed.validationReport().issues().getFirst().contains("c2.flashreplay"), failed.validationReport().issues().toString());
    }

    private ExportSettings stillAt(int tick) {
        // Start and end are both the given tick, written as a PNG sequence named after that tick.
        return new ExportSettings("still", new EditorState(), Vec3.ZERO, 0f, 0f, 64, 36, tick, tick, 24, false,
                VideoContainer.PNG_SEQUENCE, null, null, 0, false, false, true, false, false, AudioCodec.AAC,
                folder.resolve("still" + tick + ".png"), "%04d");
    }
}
