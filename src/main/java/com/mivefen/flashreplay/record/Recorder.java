package com.mivefen.flashreplay.record;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.FlashReplayDataDirectories;
import com.mivefen.flashreplay.FlashReplayGson;
import com.mivefen.flashreplay.action.ActionAccuratePlayerPosition;
import com.mivefen.flashreplay.action.ActionConfigurationPacket;
import com.mivefen.flashreplay.action.ActionCreateLocalPlayer;
import com.mivefen.flashreplay.action.ActionGamePacket;
import com.mivefen.flashreplay.action.ActionLevelChunkCached;
import com.mivefen.flashreplay.action.ActionMoveEntities;
import com.mivefen.flashreplay.action.ActionNextTick;
import com.mivefen.flashreplay.action.ActionRegistry;
import com.mivefen.flashreplay.capture.CapturePolicy;
import com.mivefen.flashreplay.capture.chunk.ChunkPinStore;
import com.mivefen.flashreplay.capture.chunk.ReferencedShardScanner;
import com.mivefen.flashreplay.capture.chunk.RollingPruneExecutor;
import com.mivefen.flashreplay.compat.DistantHorizonsCacheSnapshot;
import com.mivefen.flashreplay.compat.SnapshotModdedState;
import com.mivefen.flashreplay.io.AsyncReplaySaver;
import com.mivefen.flashreplay.io.ReplayByteBufs;
import com.mivefen.flashreplay.io.ReplayLevelChunkPacketEncoding;
import com.mivefen.flashreplay.io.ReplayWriter;
import com.mivefen.flashreplay.packet.ReplayAccurateEntityPosition;
import com.mivefen.flashreplay.playback.seek.KeyframeLocalPlayerSnapshot;
import com.mivefen.flashreplay.storage.DurableFiles;

import io.netty.buffer.ByteBuf;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.configuration.ClientConfigurationPacketListener;
import net.minecraft.network.protocol.configuration.ConfigurationProtocols;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLevelEventPacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerChatPacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.network.protocol.game.ClientboundSoundEntityPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.CommonPlayerSpawnInfo;
import net.minecraft.network.protocol.game.GameProtocols;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Records what the client receives into a record folder of chunk files (see
 * {@link ReplayWriter} for their layout), chunk-cache shards and metadata.json, and turns the folder
 * into a replay archive when finished.
 *
 * <p>Packets arrive from any thread through {@link #writePacketAsync} (the connection hook) and
 * are queued; {@link #tick()} runs once per client tick, writes the queued packets, the
 * synthesized local-player packets and a next_tick frame, and rolls over to a new chunk when the
 * chunk is long enough or a boundary was requested. Every chunk starts with a snapshot from which
 * it can be played alone. The files are written by an {@link AsyncReplaySaver}.
 *
 * <p>A recorder made with the public constructor has no live client: it records only what it is
 * handed, and its snapshots hold the recorded configuration and login packets.
 */
public final class Recorder {
    /** Frames per chunk-cache shard; a cache id is shard * 10000 + frame. */
    public static final int CHUNK_CACHE_SIZE = 10000;
    private static final int CHAT_KEYWORD_MARKER_COLOUR = 0x55FF55;
    private static final byte[] EMPTY = new byte[0];

    /**
     * The folder of the recording and the tick at which its last sealed chunk ends. Everything
     * before endTick is on disk when this is handed out.
     */
    public record SealedChunkBoundary(Path recordFolder, int endTick) {
    }

    private final Path recordFolder;
    private final Path replaysFolder;
    /** File name of the finished archive, without ".zip". */
    private final String archiveName;
    private final ReplayMetadata metadata;
    private final CapturePolicy capturePolicy;
    private final boolean liveClient;
    private final AsyncReplaySaver saver;
    private final RecorderPacketQueue packetQueue = new RecorderPacketQueue();
    private final RecorderBoundaryRequests boundaryRequests = new RecorderBoundaryRequests();
    private final RecorderFinalizer finalizer;
    private final ChunkPinStore chunkPins = new ChunkPinStore();
    private final LocalPlayerSwingTracker swingTracker = new LocalPlayerSwingTracker();
    private final LocalPlayerDestroyTracker destroyTracker = new LocalPlayerDestroyTracker();
    private final LocalPlayerHotbarStatsTracker hotbarStatsTracker = new LocalPlayerHotbarStatsTracker();

    private volatile StreamCodec<ByteBuf, Packet<? super ClientGamePacketListener>> gamePacketCodec;
    private final StreamCodec<ByteBuf, Packet<? super ClientConfigurationPacketListener>> configurationPacketCodec;

    private volatile boolean paused;
    private volatile boolean finished;
    private volatile boolean chunkOpen;
    private volatile int writtenTicks;
    private int ticksInChunk;
    private int nextCacheId;
    private boolean hasLoadedLevel;
    private boolean inConfiguration;
    private boolean finishedConfiguration;
    private boolean finishedPausing;
    /** Whether the server advances the day time, as its last time packet said. */
    private boolean tickDayTime = true;
    @Nullable
    private RecorderEntityPosition lastLocalPosition;
    /** The last pose written for each entity of the client level, by entity id. */
    private final Int2ObjectMap<RecorderEntityPosition> lastEntityPositions = new Int2ObjectLinkedOpenHashMap<>();
    /** Configuration-phase packets of the current session, replayed in every snapshot. */
    private final List<byte[]> configurationPackets = new ArrayList<>();
    /** The login packet and the last respawn, replayed in every snapshot. */
    @Nullable
    private byte[] loginPacket;
    @Nullable
    private byte[] respawnPacket;

    /**
     * A recorder without a live client, writing into recordFolder (created if needed). The
     * finished archive goes to replaysFolder.
     */
    public Recorder(
            Path recordFolder,
            Path replaysFolder,
            ReplayMetadata metadata,
            RegistryAccess registryAccess,
            StreamCodec<ByteBuf, Packet<? super ClientGamePacketListener>> gamePacketCodec,
            StreamCodec<ByteBuf, Packet<? super ClientConfigurationPacketListener>> configurationPacketCodec,
            CapturePolicy capturePolicy
    ) throws IOException {
        this(recordFolder, replaysFolder, metadata.name, metadata, registryAccess, gamePacketCodec, configurationPacketCodec,
                capturePolicy, false);
    }

    private Recorder(
            Path recordFolder,
            Path replaysFolder,
            String archiveName,
            ReplayMetadata metadata,
            RegistryAccess registryAccess,
            StreamCodec<ByteBuf, Packet<? super ClientGamePacketListener>> gamePacketCodec,
            StreamCodec<ByteBuf, Packet<? super ClientConfigurationPacketListener>> configurationPacketCodec,
            CapturePolicy capturePolicy,
            boolean liveClient
    ) throws IOException {
        Files.createDirectories(recordFolder);
        this.recordFolder = recordFolder;
        this.replaysFolder = replaysFolder;
        this.archiveName = archiveName;
        this.metadata = metadata;
        this.gamePacketCodec = gamePacketCodec;
        this.configurationPacketCodec = configurationPacketCodec;
        this.capturePolicy = capturePolicy;
        this.liveClient = liveClient;
        this.saver = new AsyncReplaySaver(recordFolder, registryAccess);
        this.finalizer = new RecorderFinalizer(this::seal);
        this.hasLoadedLevel = liveClient && Minecraft.getInstance().level != null;
    }

    /**
     * Starts recording the current client session into a new folder under the replays folder,
     * with the capture mode and chunk length from the config.
     */
    public static Recorder startForCurrentClient(Path gameDirectory) throws IOException {
        Minecraft minecraft = Minecraft.getInstance();
        Path replaysFolder = FlashReplayDataDirectories.replayFolder(FlashReplayDataDirectories.publicDataDirectory(gameDirectory));
        ReplayMetadata metadata = new ReplayMetadata();
        RecorderMetadataInitializer.populate(metadata);
        // The archive is named after the start time, e.g. "2026-01-31_18-05-09.zip".
        String startedAt = LocalDateTime.now().withNano(0).format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
        metadata.name = metadata.worldName != null ? metadata.worldName : startedAt;
        var recording = FlashReplay.getConfig().recording;
        CapturePolicy policy = new CapturePolicy(recording.captureMode,
                CapturePolicy.clampChunkLengthSeconds(recording.chunkLengthSeconds),
                CapturePolicy.clampRollingRetainedSeconds(recording.rollingRetainedSeconds));
        RegistryAccess access = minecraft.getConnection() != null
                ? minecraft.getConnection().registryAccess()
                : RegistryAccess.EMPTY;
        RegistryIdSnapshot.captureFromCurrentRegistry();
        EntityDataLayoutSnapshot.clearCapture();
        return new Recorder(replaysFolder.resolve(metadata.replayIdentifier.toString()), replaysFolder, startedAt, metadata, access,
                gamePacketCodec(access), ConfigurationProtocols.CLIENTBOUND.codec(), policy, true);
    }

    private static StreamCodec<ByteBuf, Packet<? super ClientGamePacketListener>> gamePacketCodec(RegistryAccess access) {
        return GameProtocols.CLIENTBOUND_TEMPLATE.bind(ReplayByteBufs.decorator(access)).codec();
    }

    public Path recordFolder() {
        return recordFolder;
    }

    public ReplayMetadata metadata() {
        return metadata;
    }

    // ---------------------------------------------------------------- input (any thread)

    /**
     * Queues a received packet; nothing is queued while paused or finished. The protocol tells
     * configuration-phase packets from play packets.
     */
    public void writePacketAsync(Packet<?> packet, ConnectionProtocol protocol) {
        if (finished || paused || packet == null) {
            return;
        }
        packetQueue.add(packet, protocol);
    }

    public void writeLevelEvent(int type, BlockPos pos, int data, boolean global) {
        writePacketAsync(new ClientboundLevelEventPacket(type, pos.immutable(), data, global), ConnectionProtocol.PLAY);
    }

    public void writeSound(Holder<SoundEvent> sound, SoundSource source, double x, double y, double z,
                           float volume, float pitch, long seed) {
        writePacketAsync(new ClientboundSoundPacket(sound, source, x, y, z, volume, pitch, seed), ConnectionProtocol.PLAY);
    }

    public void writeEntitySound(Holder<SoundEvent> sound, SoundSource source, Entity entity,
                                 float volume, float pitch, long seed) {
        writePacketAsync(new ClientboundSoundEntityPacket(sound, source, entity, volume, pitch, seed), ConnectionProtocol.PLAY);
    }

    /**
     * Runs the task against the chunk being written, on the saver thread. Callers check
     * {@link #readyToWrite()} first; a task that throws leaves no partial frame.
     */
    public void submitCustomTask(Consumer<ReplayWriter> task) {
        if (!readyToWrite()) {
            return;
        }
        saver.submit(task);
    }

    public void setRegistryAccess(RegistryAccess registryAccess) {
        saver.setRegistryAccess(registryAccess);
        if (liveClient) {
            this.gamePacketCodec = gamePacketCodec(registryAccess);
        }
    }

    public boolean readyToWrite() {
        return chunkOpen && !paused && !finished;
    }

    public boolean isPaused() {
        return paused;
    }

    /** Pausing drops everything received until resumed; the next chunk starts with a fresh snapshot. */
    public void setPaused(boolean paused) {
        if (this.paused && !paused) {
            finishedPausing = true;
        }
        this.paused = paused;
    }

    public int getWrittenTicks() {
        return writtenTicks;
    }

    /**
     * Stores the marker at the current recording tick; an occupied tick moves it to the next free
     * one.
     */
    public void addMarker(ReplayMarker marker) {
        synchronized (metadata) {
            int tick = writtenTicks;
            while (metadata.replayMarkers.containsKey(tick)) {
                tick++;
            }
            metadata.replayMarkers.put(tick, marker);
        }
    }

    /**
     * Completes once the chunk in progress has been sealed and written, which happens at the end of
     * the next tick.
     */
    public CompletableFuture<SealedChunkBoundary> requestChunkBoundary() {
        if (finished) {
            return CompletableFuture.failedFuture(new IllegalStateException("Recording is finished"));
        }
        return boundaryRequests.request();
    }

    /** Blocks until everything queued on the saver so far is written. */
    public void awaitSaverIdle() {
        saver.awaitIdle();
    }

    /** Keeps the chunks recorded so far from the rolling prune until the pin is closed. */
    public ChunkPinStore.Pin pinCurrentChunksForRetention(String reason) {
        List<String> names;
        synchronized (metadata) {
            names = new ArrayList<>(metadata.chunks.keySet());
        }
        return chunkPins.pin(reason, names);
    }

    // ---------------------------------------------------------------- client thread

    /** Once per client tick, on the client thread. */
    public void tick() {
        if (finished) {
            return;
        }
        if (!chunkOpen) {
            // The first chunk starts on the first tick, once the recorder is the active one, so
            // its snapshot reaches the compat recorders too.
            startChunk();
        }
        if (paused) {
            // A save-last while paused still gets its boundary; no tick is recorded.
            if (boundaryRequests.hasPendingBoundary()) {
                rotate(false);
            }
            return;
        }
        List<Packet<? super ClientGamePacketListener>> gamePackets = new ArrayList<>();
        drainQueuedPackets(gamePackets);
        LocalPlayer player = liveClient ? Minecraft.getInstance().player : null;
        if (player != null) {
            hasLoadedLevel = true;
            swingTracker.track(player, gamePackets);
            destroyTracker.track(player, gamePackets);
            hotbarStatsTracker.track(player, gamePackets);
            hotbarStatsTracker.trackHotbarSlots(player, gamePackets);
            EntityDataLayoutSnapshot.captureTick();
        }
        writeGamePackets(gamePackets);
        if (player != null) {
            writeEntityPositions(Minecraft.getInstance().level);
            writeAccuratePosition(player);
        }
        writeNextTick();

        boolean finishedPause = finishedPausing;
        if (ReplayChunkRotator.shouldWriteChunk(boundaryRequests.hasPendingBoundary(), hasLoadedLevel, ticksInChunk,
                capturePolicy.chunkLengthTicks(), finishedConfiguration, finishedPause, false, false)) {
            rotate(false);
        }
    }

    /**
     * Seals the recording and writes it as a replay archive named after the recording; the record
     * folder is removed once the archive is complete. Returns the archive, or null when it could
     * not be written (the folder then stays for recovery).
     */
    @Nullable
    public Path finish() {
        Path folder = finalizer.finishOnce();
        if (folder == null) {
            return null;
        }
        try {
            return ReplayExporter.archiveRecording(folder, replaysFolder, archiveName);
        } catch (IOException | RuntimeException e) {
            FlashReplay.LOGGER.error("Cannot write replay archive for recording {}", folder, e);
            return null;
        }
    }

    /**
     * Seals the recording and deletes its record folder instead of writing an archive.
     */
    public void discard() {
        finalizer.finishOnce();
        try {
            DurableFiles.deleteRecursively(recordFolder);
        } catch (IOException e) {
            FlashReplay.LOGGER.error("Cannot delete discarded recording {}", recordFolder, e);
        }
    }

    private Path seal() {
        finished = true;
        if (!chunkOpen) {
            startChunk();
        }
        List<Packet<? super ClientGamePacketListener>> gamePackets = new ArrayList<>();
        drainQueuedPackets(gamePackets);
        writeGamePackets(gamePackets);
        rotate(true);
        if (liveClient) {
            // The registry ids and entity-data layouts of this game, for playback to restore.
            byte[] registrySnapshot = RegistryIdSnapshot.toBytes();
            byte[] neoForgeRegistries = RegistryIdSnapshot.neoForgeBytes();
            byte[] entityDataLayouts = EntityDataLayoutSnapshot.toBytes();
            saver.run(() -> {
                writeSideFile(RegistryIdSnapshot.BLOCKSTATE_FILE_NAME, registrySnapshot);
                writeSideFile(RegistryIdSnapshot.NEOFORGE_FILE_NAME, neoForgeRegistries);
                writeSideFile("entity_data_layouts.bin", entityDataLayouts);
            });
        }
        saver.close();
        boundaryRequests.failAll(new IllegalStateException("Recording is finished"));
        if (liveClient && FlashReplay.supportsDistantHorizons && saver.failure() == null) {
            // Distant Horizons caches are copied into the folder so the archive carries them.
            synchronized (metadata) {
                try {
                    DistantHorizonsCacheSnapshot.prepareForArchive(recordFolder, metadata);
                    metadata.refreshDerivedTrustManifest(System.currentTimeMillis());
                    DurableFiles.writeTextAtomically(recordFolder.resolve("metadata.json"),
                            FlashReplayGson.COMPRESSED.toJson(metadata.toJson()));
                } catch (IOException | RuntimeException e) {
                    FlashReplay.LOGGER.warn("Cannot add Distant Horizons caches to recording {}", recordFolder, e);
                }
            }
        }
        return saver.failure() == null ? recordFolder : null;
    }

    private void writeSideFile(String name, @Nullable byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return;
        }
        try {
            DurableFiles.writeAtomically(recordFolder.resolve(name), bytes);
        } catch (IOException e) {
            FlashReplay.LOGGER.warn("Cannot write {} for recording {}", name, recordFolder, e);
        }
    }

    private void drainQueuedPackets(List<Packet<? super ClientGamePacketListener>> gamePackets) {
        packetQueue.drainTo(entry -> {
            if (entry.phase() == ConnectionProtocol.CONFIGURATION) {
                // Play packets queued before this one keep their place in the stream.
                writeGamePackets(gamePackets);
                gamePackets.clear();
                writeConfigurationPacket(entry.packet());
            } else if (entry.phase() == ConnectionProtocol.PLAY) {
                if (inConfiguration) {
                    inConfiguration = false;
                    finishedConfiguration = true;
                }
                hasLoadedLevel = true;
                addGamePacket(entry.packet(), gamePackets);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void addGamePacket(Packet<?> packet, List<Packet<? super ClientGamePacketListener>> gamePackets) {
        // A bundle is only a framing of the connection; its packets are stored one by one.
        if (packet instanceof ClientboundBundlePacket bundle) {
            for (Packet<? super ClientGamePacketListener> subPacket : bundle.subPackets()) {
                addGamePacket(subPacket, gamePackets);
            }
            return;
        }
        gamePackets.add((Packet<? super ClientGamePacketListener>) packet);
        addChatKeywordMarker(packet);
    }

    /**
     * A received chat line (not an overlay) holding one of the configured comma-separated keywords,
     * ignoring case, marks the current tick while event markers are on.
     */
    private void addChatKeywordMarker(Packet<?> packet) {
        String line;
        if (packet instanceof ClientboundSystemChatPacket chat && !chat.overlay()) {
            line = chat.content().getString();
        } else if (packet instanceof ClientboundPlayerChatPacket chat) {
            line = chat.unsignedContent() != null ? chat.unsignedContent().getString() : chat.body().content();
        } else {
            return;
        }
        var recording = FlashReplay.getConfig().recording;
        if (!recording.eventMarkersEnabled || !recording.chatKeywordMarkers) {
            return;
        }
        String lowerLine = line.toLowerCase(Locale.ROOT);
        for (String keyword : recording.chatKeywordList.split(",")) {
            String lowerKeyword = keyword.trim().toLowerCase(Locale.ROOT);
            if (!lowerKeyword.isEmpty() && lowerLine.contains(lowerKeyword)) {
                addMarker(new ReplayMarker(CHAT_KEYWORD_MARKER_COLOUR, null, line, null, ReplayMarker.MarkerType.CHAT_KEYWORD,
                        ReplayMarker.MarkerSource.RECORDER, null, null, null, null, null, null, System.currentTimeMillis(),
                        null, null, null, null));
                return;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void writeConfigurationPacket(Packet<?> packet) {
        if (!inConfiguration) {
            // A new configuration phase replaces the one the snapshots replay.
            inConfiguration = true;
            configurationPackets.clear();
            loginPacket = null;
            respawnPacket = null;
        }
        byte[] bytes = PreEncodedPacket.tryEncode(configurationPacketCodec, (Packet<? super ClientConfigurationPacketListener>) packet);
        if (bytes == null) {
            return;
        }
        configurationPackets.add(bytes);
        saver.submit(AsyncReplaySaver.Priority.CRITICAL, writer -> writer.writeAction(ActionConfigurationPacket.INSTANCE, bytes));
    }

    private void writeGamePackets(List<Packet<? super ClientGamePacketListener>> gamePackets) {
        if (gamePackets.isEmpty()) {
            return;
        }
        RecordingPacketFidelity.flushPrioritised(gamePackets, (run, priority) -> {
            for (Packet<? super ClientGamePacketListener> packet : run) {
                writeGamePacket(packet, priority);
            }
        });
    }

    private void writeGamePacket(Packet<? super ClientGamePacketListener> packet, AsyncReplaySaver.Priority priority) {
        StreamCodec<ByteBuf, Packet<? super ClientGamePacketListener>> codec = gamePacketCodec;
        byte[] bytes = PreEncodedPacket.tryEncode(codec, packet);
        if (packet instanceof ClientboundLevelChunkWithLightPacket && bytes != null
                && bytes.length <= ReplayLevelChunkPacketEncoding.MAX_PACKET_BYTES) {
            writeCachedChunk(bytes, priority);
            return;
        }
        if (packet instanceof ClientboundLoginPacket && bytes != null) {
            loginPacket = bytes;
            respawnPacket = null;
        } else if (packet instanceof ClientboundRespawnPacket && bytes != null) {
            respawnPacket = bytes;
        } else if (packet instanceof ClientboundSetTimePacket time) {
            tickDayTime = time.tickDayTime();
        }
        if (bytes != null) {
            saver.submit(priority, writer -> writer.writeAction(ActionGamePacket.INSTANCE, bytes));
        } else {
            // Pre-encoding failed; encoding on the saver gets one more try and is skipped on failure.
            saver.submit(priority, writer -> {
                writer.startAction(ActionGamePacket.INSTANCE);
                codec.encode(writer.friendlyByteBuf(), packet);
                writer.finishAction(ActionGamePacket.INSTANCE);
            });
        }
    }

    /** Stores the chunk packet once in the shard files and refers to it by its cache id. */
    private void writeCachedChunk(byte[] packetBytes, AsyncReplaySaver.Priority priority) {
        int cacheId = nextCacheId++;
        saver.writeChunkCache(cacheId / CHUNK_CACHE_SIZE, packetBytes);
        saver.submit(priority, writer -> {
            writer.startAction(ActionLevelChunkCached.INSTANCE);
            writer.friendlyByteBuf().writeVarInt(cacheId);
            writer.finishAction(ActionLevelChunkCached.INSTANCE);
        });
    }

    /**
     * The entities of the client level whose pose changed since it was last written, as one
     * move_entities frame: the replay server moves the entities it holds by these alone.
     */
    private void writeEntityPositions(@Nullable ClientLevel level) {
        if (level == null) {
            return;
        }
        Int2ObjectMap<RecorderEntityPosition> moved = new Int2ObjectLinkedOpenHashMap<>();
        for (Entity entity : level.entitiesForRendering()) {
            if (RecorderEntityPosition.differsFrom(lastEntityPositions.get(entity.getId()), entity.getX(), entity.getY(), entity.getZ(),
                    entity.getYRot(), entity.getXRot(), entity.getYHeadRot(), entity.onGround())) {
                RecorderEntityPosition position = new RecorderEntityPosition(entity.getX(), entity.getY(), entity.getZ(),
                        entity.getYRot(), entity.getXRot(), entity.getYHeadRot(), entity.onGround());
                lastEntityPositions.put(entity.getId(), position);
                moved.put(entity.getId(), position);
            }
        }
        if (moved.isEmpty()) {
            return;
        }
        ResourceKey<Level> dimension = level.dimension();
        saver.submit(writer -> {
            writer.startAction(ActionMoveEntities.INSTANCE);
            var buf = writer.friendlyByteBuf();
            buf.writeVarInt(1);
            buf.writeResourceKey(dimension);
            buf.writeVarInt(moved.size());
            for (Int2ObjectMap.Entry<RecorderEntityPosition> entry : moved.int2ObjectEntrySet()) {
                RecorderEntityPosition position = entry.getValue();
                buf.writeVarInt(entry.getIntKey());
                buf.writeDouble(position.x());
                buf.writeDouble(position.y());
                buf.writeDouble(position.z());
                buf.writeFloat(position.yaw());
                buf.writeFloat(position.pitch());
                buf.writeFloat(position.headYRot());
                buf.writeBoolean(position.onGround());
            }
            writer.finishAction(ActionMoveEntities.INSTANCE);
        });
    }

    private void writeAccuratePosition(LocalPlayer player) {
        if (!RecorderEntityPosition.differsFrom(lastLocalPosition, player.getX(), player.getY(), player.getZ(),
                player.getYRot(), player.getXRot(), player.getYHeadRot(), player.onGround())) {
            return;
        }
        lastLocalPosition = new RecorderEntityPosition(player.getX(), player.getY(), player.getZ(),
                player.getYRot(), player.getXRot(), player.getYHeadRot(), player.onGround());
        ReplayAccurateEntityPosition position = new ReplayAccurateEntityPosition(player.getId(),
                player.getX(), player.getY(), player.getZ(),
                player.getYRot(), player.getXRot(), player.getYHeadRot(), player.onGround());
        saver.submit(writer -> {
            writer.startAction(ActionAccuratePlayerPosition.INSTANCE);
            ReplayAccurateEntityPosition.STREAM_CODEC.encode(writer.friendlyByteBuf(), position);
            writer.finishAction(ActionAccuratePlayerPosition.INSTANCE);
        });
    }

    private void writeNextTick() {
        saver.submit(AsyncReplaySaver.Priority.CRITICAL, writer -> writer.writeAction(ActionNextTick.INSTANCE, EMPTY));
        ticksInChunk++;
        writtenTicks++;
    }

    /**
     * Seals the chunk in progress: its metadata entry is added, the saver writes it followed by
     * metadata.json, waiting boundary requests complete after that, and a rolling recording is
     * pruned. Unless finishing, the next chunk starts right away.
     */
    private void rotate(boolean finishing) {
        if (ReplayChunkRotator.shouldAddPaddingTick(ticksInChunk, true)) {
            writeNextTick();
        }
        ReplayChunkRotator.ChunkWrite chunkWrite;
        synchronized (metadata) {
            chunkWrite = ReplayChunkRotator.addChunkMetadata(metadata, ticksInChunk, writtenTicks);
        }
        chunkOpen = false;
        String chunkName = chunkWrite.chunkName();
        saver.finishChunk(chunkName, bytes -> finalizeChunkMetadata(chunkName, bytes));

        List<CompletableFuture<SealedChunkBoundary>> waiting = boundaryRequests.drainPending();
        SealedChunkBoundary boundary = new SealedChunkBoundary(recordFolder, writtenTicks);
        saver.run(() -> {
            Throwable failure = saver.failure();
            if (failure != null) {
                boundaryRequests.failAll(waiting, failure);
            } else {
                boundaryRequests.completeAll(waiting, boundary);
            }
        });
        if (capturePolicy.usesRollingRetention()) {
            int shardFrontier = nextCacheId / CHUNK_CACHE_SIZE;
            saver.run(() -> pruneRollingBuffer(chunkName, shardFrontier));
        }

        ticksInChunk = 0;
        finishedConfiguration = false;
        finishedPausing = false;
        if (!finishing) {
            startChunk();
        }
    }

    /**
     * Saver thread: records this chunk's manifest and builds the metadata.json that names it, from
     * the recorder's metadata as it is now (markers and prunes included) but without the chunks
     * sealed after it, whose files are not written yet.
     */
    private String finalizeChunkMetadata(String chunkName, byte[] chunkBytes) {
        ReplayChunkAnalyzer.PayloadInfo info = ReplayChunkAnalyzer.analyze(chunkBytes);
        synchronized (metadata) {
            ReplayChunkMetadata live = metadata.chunks.get(chunkName);
            if (live != null) {
                live.applyPayloadInfo(info);
            }
        }
        ReplayMetadata written = writtenView(chunkName);
        return ReplayMetadata.finalizeChunkPayloadMetadata(
                FlashReplayGson.COMPRESSED.toJson(written.toJson()), chunkName, chunkBytes);
    }

    /**
     * A copy of the recorder's metadata ending with lastWritten. The written chunks carry their
     * payload manifests, since each is applied before the metadata naming it is built.
     */
    private ReplayMetadata writtenView(String lastWritten) {
        ReplayMetadata view;
        synchronized (metadata) {
            view = ReplayMetadata.fromJson(metadata.toJson());
        }
        if (view == null) {
            throw new IllegalStateException("Recorder metadata cannot be copied");
        }
        boolean afterLast = false;
        for (var iterator = view.chunks.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, ReplayChunkMetadata> entry = iterator.next();
            if (afterLast) {
                iterator.remove();
            } else if (entry.getKey().equals(lastWritten)) {
                afterLast = true;
                view.totalTicks = entry.getValue().startTick + entry.getValue().duration;
            }
        }
        return view;
    }

    /**
     * Saver thread: drops the written chunks older than the retained window (never pinned ones),
     * carries the result over to the recorder's metadata, then deletes the shards below the
     * frontier that no retained chunk refers to.
     */
    private void pruneRollingBuffer(String lastWritten, int shardFrontier) {
        ReplayMetadata written = writtenView(lastWritten);
        RollingPruneExecutor.PruneResult result = RollingPruneExecutor.prune(recordFolder, written,
                capturePolicy.rollingRetentionPolicy(), chunkPins.pinnedChunkNames(), null);
        if (!result.deleteFailures().isEmpty()) {
            FlashReplay.LOGGER.warn("Rolling prune could not delete {}", result.deleteFailures());
        }
        if (result.metadataUpdated()) {
            synchronized (metadata) {
                metadata.chunks.keySet().removeAll(result.prunedChunkNames());
                for (Map.Entry<String, ReplayChunkMetadata> entry : written.chunks.entrySet()) {
                    ReplayChunkMetadata live = metadata.chunks.get(entry.getKey());
                    if (live != null) {
                        live.forcePlaySnapshot = entry.getValue().forcePlaySnapshot;
                    }
                }
                metadata.replayMarkers.headMap(result.retainedStartTick(), false).clear();
            }
        }
        try {
            IntSet referenced = ReferencedShardScanner.referencedShards(recordFolder, written.chunks.keySet(), CHUNK_CACHE_SIZE);
            saver.deleteShards(ReferencedShardScanner.deletableShards(saver.existingShardIds(), referenced, shardFrontier));
        } catch (RuntimeException e) {
            FlashReplay.LOGGER.warn("Skipping chunk-cache shard cleanup for {}", recordFolder, e);
        }
    }

    private void startChunk() {
        saver.startChunk(ActionRegistry.actions());
        chunkOpen = true;
        boolean liveWorld = liveClient && Minecraft.getInstance().level != null && Minecraft.getInstance().player != null;
        if (liveWorld) {
            writeLiveConfiguration();
        } else {
            // Without a live world the configuration this session received is replayed as it came.
            for (byte[] packet : configurationPackets) {
                saver.submit(AsyncReplaySaver.Priority.CRITICAL, writer -> writer.writeAction(ActionConfigurationPacket.INSTANCE, packet));
            }
        }
        byte[] login = loginPacket != null || !liveWorld ? loginPacket : liveLoginPacket();
        if (login != null) {
            saver.submit(AsyncReplaySaver.Priority.CRITICAL, writer -> writer.writeAction(ActionGamePacket.INSTANCE, login));
        }
        if (respawnPacket != null) {
            byte[] respawn = respawnPacket;
            saver.submit(AsyncReplaySaver.Priority.CRITICAL, writer -> writer.writeAction(ActionGamePacket.INSTANCE, respawn));
        }
        if (liveWorld) {
            try {
                writeLiveSnapshot();
            } catch (RuntimeException e) {
                FlashReplay.LOGGER.error("Cannot write the world snapshot of a new replay chunk", e);
            }
        }
        saver.finishSnapshot();
    }

    /** The session's features, registries, tags and server resource packs, as they are now. */
    private void writeLiveConfiguration() {
        Minecraft minecraft = Minecraft.getInstance();
        List<Packet<? super ClientConfigurationPacketListener>> configurationSnapshot = new ArrayList<>();
        try {
            SnapshotConfigurationPackets.write(minecraft, minecraft.level, minecraft.player, configurationSnapshot);
        } catch (RuntimeException e) {
            FlashReplay.LOGGER.error("Cannot write the configuration snapshot of a new replay chunk", e);
            return;
        }
        for (Packet<? super ClientConfigurationPacketListener> packet : configurationSnapshot) {
            byte[] bytes = PreEncodedPacket.tryEncode(configurationPacketCodec, packet);
            if (bytes != null) {
                saver.submit(AsyncReplaySaver.Priority.CRITICAL, writer -> writer.writeAction(ActionConfigurationPacket.INSTANCE, bytes));
            }
        }
    }

    /**
     * The login a client joining now would be sent, for a recording that started after the join:
     * replays take the local player's id and the dimension from it.
     */
    @Nullable
    private byte[] liveLoginPacket() {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        LocalPlayer player = minecraft.player;
        ClientPacketListener connection = minecraft.getConnection();
        if (connection == null) {
            return null;
        }
        MultiPlayerGameMode gameMode = minecraft.gameMode;
        CommonPlayerSpawnInfo spawnInfo = new CommonPlayerSpawnInfo(level.dimensionTypeRegistration(), level.dimension(),
                level.getBiomeManager().biomeZoomSeed, gameMode == null ? GameType.SURVIVAL : gameMode.getPlayerMode(),
                gameMode == null ? null : gameMode.getPreviousPlayerMode(), level.isDebug(), level.getLevelData().isFlat,
                player.getLastDeathLocation(), player.getPortalCooldown(), level.getSeaLevel());
        // The client keeps no player limit, and no public secure-chat flag.
        return PreEncodedPacket.tryEncode(gamePacketCodec, new ClientboundLoginPacket(player.getId(), level.getLevelData().isHardcore(),
                connection.levels(), 0, connection.serverChunkRadius, level.getServerSimulationDistance(), player.isReducedDebugInfo(),
                player.shouldShowDeathScreen(), player.getDoLimitedCrafting(), spawnInfo, false));
    }

    /** The live world as packets: what a client joining now would be sent. */
    private void writeLiveSnapshot() {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        LocalPlayer player = minecraft.player;
        if (level == null || player == null || minecraft.getConnection() == null) {
            return;
        }
        List<Packet<? super ClientGamePacketListener>> gamePackets = new ArrayList<>();
        gamePackets.add(SnapshotPlayerInfoBuilder.build(minecraft.getConnection(), level));
        SnapshotLevelInfoPackets.write(level.getWorldBorder(),
                new SnapshotLevelInfoPackets.TimeState(level.getGameTime(), level.getDayTime(),
                        tickDayTime),
                new SnapshotLevelInfoPackets.SpawnState(level.dimension(), level.getLevelData().getRespawnData().pos(),
                        level.getLevelData().getRespawnData().yaw(), level.getLevelData().getRespawnData().pitch()),
                new SnapshotLevelInfoPackets.WeatherState(level.isRaining(), level.getRainLevel(1.0F), level.getThunderLevel(1.0F)),
                gamePackets);
        ChunkSnapshotBuilder.writeChunkSnapshot(level.getChunkSource().storage.chunks, level.getChunkSource(), level, player, gamePackets);
        SnapshotEntityCluster.write(level, gamePackets);
        SnapshotOverlayPackets.write(minecraft.gui.getTabList().header, minecraft.gui.getTabList().footer,
                minecraft.gui.getBossOverlay().events.values(), gamePackets);
        hotbarStatsTracker.reset();
        hotbarStatsTracker.seedFromSnapshot(player, gamePackets);
        destroyTracker.reset();
        lastLocalPosition = null;
        lastEntityPositions.clear();
        writeGamePackets(gamePackets);

        KeyframeLocalPlayerSnapshot localPlayer = new KeyframeLocalPlayerSnapshot(player.getUUID(),
                player.getX(), player.getY(), player.getZ(), player.getXRot(), player.getYRot(), player.getYHeadRot(),
                player.getDeltaMovement(), player.getGameProfile(),
                minecraft.gameMode == null ? 0 : minecraft.gameMode.getPlayerMode().getId());
        saver.submit(AsyncReplaySaver.Priority.CRITICAL, writer -> {
            writer.startAction(ActionCreateLocalPlayer.INSTANCE);
            localPlayer.writeTo(writer.friendlyByteBuf());
            writer.finishAction(ActionCreateLocalPlayer.INSTANCE);
        });
        SnapshotModdedState.emitAll();
    }
}
