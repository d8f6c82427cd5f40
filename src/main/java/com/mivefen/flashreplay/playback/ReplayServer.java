/*
 * Runs a recording as an integrated server whose own tick drives the replay. Each tickServer runs
 * one replay update, then the vanilla tick, then the client tick sync. A replay update reads
 * frames from the current archive chunk and hands them to actions until the next_tick action calls
 * handleNextTick, moving on to the next chunk when one runs dry. Jumps are stored by
 * goToReplayTick under `jumpLock` and carried out either while the server waits or at the start of
 * an update. A jump either plays forward inside the current chunk or clears the world and rebuilds
 * it from a keyframe or a chunk snapshot before catching up. Decoded packets go to
 * `gamePacketHandler`, while configuration packets and new entities are held back until a tick or
 * snapshot ends.
 */
package com.mivefen.flashreplay.playback;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.FlashReplayDataDirectories;
import com.mivefen.flashreplay.action.Action;
import com.mivefen.flashreplay.action.ActionDispatcher;
import com.mivefen.flashreplay.actor.playback.ActorDirector;
import com.mivefen.flashreplay.actor.playback.ActorPuppet;
import com.mivefen.flashreplay.actor.playback.ActorSpawnManager;
import com.mivefen.flashreplay.compat.blob.BlobStore;
import com.mivefen.flashreplay.compat.emote.EmotecraftPlayback;
import com.mivefen.flashreplay.compat.emote.ReplayEmoteEvent;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.exception.UnsupportedPacketException;
import com.mivefen.flashreplay.exporting.ExportJob;
import com.mivefen.flashreplay.ext.ChunkMapExt;
import com.mivefen.flashreplay.ext.MinecraftExt;
import com.mivefen.flashreplay.ext.ServerChunkCacheExt;
import com.mivefen.flashreplay.ext.ServerLevelExt;
import com.mivefen.flashreplay.ext.ServerTickRateManagerExt;
import com.mivefen.flashreplay.io.ReplayByteBufs;
import com.mivefen.flashreplay.io.ReplayReader;
import com.mivefen.flashreplay.packet.FinishedServerTick;
import com.mivefen.flashreplay.packet.ReplayClearEntities;
import com.mivefen.flashreplay.packet.ReplayRawCustomPayload;
import com.mivefen.flashreplay.playback.seek.FastSeekChunkKey;
import com.mivefen.flashreplay.playback.seek.FastSeekController;
import com.mivefen.flashreplay.playback.seek.FastSeekParityReport;
import com.mivefen.flashreplay.playback.seek.FastSeekPlan;
import com.mivefen.flashreplay.playback.seek.FastSeekRestoreResult;
import com.mivefen.flashreplay.playback.seek.FastSeekSourceKey;
import com.mivefen.flashreplay.playback.seek.FastSeekStateFingerprint;
import com.mivefen.flashreplay.playback.seek.Keyframe;
import com.mivefen.flashreplay.playback.seek.KeyframeLiveSnapshotPacketSet;
import com.mivefen.flashreplay.playback.seek.KeyframeLocalPlayerSnapshot;
import com.mivefen.flashreplay.playback.seek.KeyframePacketSectionCodec;
import com.mivefen.flashreplay.playback.seek.KeyframePayloadCapture;
import com.mivefen.flashreplay.playback.seek.KeyframePayloadCodec;
import com.mivefen.flashreplay.playback.seek.KeyframePayloadV1;
import com.mivefen.flashreplay.playback.seek.KeyframeRestorePayloadGuard;
import com.mivefen.flashreplay.playback.seek.KeyframeSnapshotSource;
import com.mivefen.flashreplay.playback.seek.KeyframeWarmCache;
import com.mivefen.flashreplay.playback.seek.WarmKeyframeCapturePolicy;
import com.mivefen.flashreplay.record.EntityDataLayoutSnapshot;
import com.mivefen.flashreplay.record.ReplayChunkMetadata;
import com.mivefen.flashreplay.record.ReplayMetadata;
import com.mivefen.flashreplay.record.SnapshotEntityCluster;
import com.mivefen.flashreplay.record.SnapshotHotbarStatsPackets;
import com.mivefen.flashreplay.record.SnapshotLevelInfoPackets;
import com.mivefen.flashreplay.record.SnapshotOverlayPackets;
import com.mivefen.flashreplay.sound.index.ReplayAudioIndexBuilder;
import com.mivefen.flashreplay.sound.index.ReplayAudioIndexCacheStore;
import com.mivefen.flashreplay.sound.index.ReplayAudioIndexFingerprint;
import com.mivefen.flashreplay.sound.index.ReplayAudioIndexRequest;
import com.mivefen.flashreplay.sound.index.ReplayAudioIndexService;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;
import com.mivefen.flashreplay.util.ChunkKeys;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.embedded.EmbeddedChannel;

import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ClientboundResourcePackPopPacket;
import net.minecraft.network.protocol.common.ClientboundResourcePackPushPacket;
import net.minecraft.network.protocol.configuration.ClientConfigurationPacketListener;
import net.minecraft.network.protocol.configuration.ConfigurationProtocols;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundRotateHeadPacket;
import net.minecraft.network.protocol.game.ClientboundSoundEntityPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.GameProtocols;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.Services;
import net.minecraft.server.WorldStem;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.level.progress.LevelLoadListener;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.payload.AdvancedAddEntityPayload;

import org.jetbrains.annotations.Nullable;

/**
 * The integrated server that plays a recording. It reads the archive's chunks through
 * {@link ReplayReader}, hands every action to {@link ActionDispatcher} and advances one replay tick
 * per server tick at the chosen rate. It pauses, jumps to a tick (from the chunk's snapshot, or
 * from a warm keyframe when fast seek allows it) and serves the recorded world to its viewers.
 */
public class ReplayServer extends IntegratedServer {
    /** Viewer entity ids start here, far above any id a recording uses. */
    public static final int REPLAY_VIEWER_IDS_START = 1_000_000_000;
    /**
     * The cap handed to the snapshot payload tracking for `customPacketsInSnapshot`, in both the
     * game and the configuration packet paths.
     */
    private static final int MAX_TRACKED_SNAPSHOT_PAYLOADS = 256;
    /**
     * Twenty replay ticks per second, the manual rate before the editor picks another.
     */
    private static final float NORMAL_TICK_RATE = 20.0f;

    private final UUID playbackUUID;
    private final Path replayPath;
    @Nullable
    private final FileSystem archiveFileSystem;
    private final ReplayMetadata metadata;
    /**
     * Filled in metadata order, each chunk with the start tick given by the durations of the
     * chunks before it.
     */
    private final List<PlayableChunk> chunks = new ArrayList<>();
    /**
     * The sum of all chunk durations, which is the upper bound jumps are clamped to.
     */
    private final int totalReplayTicks;
    private final PlayableChunk.ReaderCache readerCache = new PlayableChunk.ReaderCache(PlayableChunk.ReaderCache.DEFAULT_READER_BUDGET);
    private final ReplayChunkCache chunkCache;
    private final FastSeekController fastSeek;

    /**
     * Left package-visible so ReplayPlayer can read the recorded local player from it.
     */
    final ReplayGamePacketHandler gamePacketHandler = new ReplayGamePacketHandler(this);
    private final ConfigurationPacketHandler configurationPacketHandler = new ConfigurationPacketHandler();
    private final ReplayServerPlayerInfoMirror playerInfoMirror = new ReplayServerPlayerInfoMirror();
    private final ReplayServerScoreboardMirror scoreboardMirror = new ReplayServerScoreboardMirror();
    private final ReplayServerMapDataMirror mapDataMirror = new ReplayServerMapDataMirror();
    private final ReplayServerRemotePackManager remotePackManager = new ReplayServerRemotePackManager(this);
    private final ReplayClientTickSync clientTickSync = new ReplayClientTickSync(this);
    private final ReplayServerJumpWaiter jumpWaiter = new ReplayServerJumpWaiter();
    private final ActorSpawnManager actorSpawnManager = new ActorSpawnManager();
    private final ActorDirector actorDirector = new ActorDirector();

    /**
     * `remotePacks` is the pack list the recording holds now; `oldRemotePacks` is what the viewers
     * were last brought to by the reconcile step.
     */
    private final Map<UUID, ReplayResourcePackSync.RemotePack> remotePacks = new LinkedHashMap<>();
    private final Map<UUID, ReplayResourcePackSync.RemotePack> oldRemotePacks = new LinkedHashMap<>();
    private Component tabListHeader = Component.empty();
    private Component tabListFooter = Component.empty();
    /** The packets that made each boss bar what it is now, in order. */
    private final Map<UUID, List<ClientboundBossEventPacket>> bossBars = new LinkedHashMap<>();
    /**
     * Keyed by entity id, so a later payload for the same id replaces the earlier one; cleared on
     * every snapshot reset.
     */
    private final Map<Integer, AdvancedAddEntityPayload> advancedAddEntityPayloads = new HashMap<>();
    /**
     * Per dimension, the ids of entities whose place changed this update, drained by
     * flushPositionUpdates at the end of each replay update.
     */
    private final Map<ResourceKey<Level>, IntSet> needsPositionUpdate = new HashMap<>();
    @Nullable
    private Component shutdownReason;
    @Nullable
    private EditorState editorState;
    @Nullable
    private ReplayAudioIndexService audioIndexService;

    // --- transport ---
    public volatile boolean replayPaused = false;
    public volatile boolean fastForwarding = false;
    public volatile boolean isProcessingSnapshot = false;
    public volatile boolean processedSnapshot = false;
    public volatile boolean initializing = true;
    public volatile boolean hasServerResourcePack = false;
    /**
     * Set after every jump attempt, including one to the current tick and one that throws.
     */
    public final AtomicBoolean forceApplyKeyframes = new AtomicBoolean(false);
    /**
     * Raw custom payloads kept for later viewers and keyframe captures; emptied when the world is
     * reset for a snapshot.
     */
    public final List<ReplayRawCustomPayload> customPacketsInSnapshot = new ArrayList<>();

    private volatile int replayTick = 0;
    /**
     * -1 except while a jump is being carried out, so a pause request during a catch-up can settle
     * it.
     */
    private volatile int targetTick = -1;
    /**
     * -1 means no jump is scheduled; it is written only while holding `jumpLock`.
     */
    private volatile int pendingJumpTick = -1;
    private final Object jumpLock = new Object();
    private volatile boolean pauseRequested = false;
    private volatile float desiredTickRateManual = NORMAL_TICK_RATE;
    /** The rate keyframes ask for, or negative when they do not. */
    private volatile float desiredTickRateKeyframed = -1.0f;
    /**
     * A count rather than a flag, so several holders can suspend playback and it resumes only when
     * every one has released.
     */
    private final AtomicInteger preferencesTransportSuspensions = new AtomicInteger();
    /**
     * When non-negative, playback pauses once the replay tick reaches it.
     */
    private volatile int previewEndTick = -1;
    /**
     * Taken at the start of every replay update and used to work out the fraction of the next tick
     * that has passed.
     */
    private volatile long lastTickNanos = System.nanoTime();
    /**
     * A nesting depth, kept at zero or above by endActorBlockEdit.
     */
    private int actorBlockEditDepth = 0;
    private final Map<String, Integer> sideJobFailures = new HashMap<>();
    private boolean started = false;
    /**
     * The replay tick at the last client sync, used to tell whether the tick moved since then.
     */
    private int lastSyncedTick = -1;
    /**
     * -1 until the first chunk is opened; the warm keyframe capture is skipped while it is
     * negative.
     */
    private int chunkIndex = -1;
    /**
     * Set only by handleNextTick; it is what ends the frame loop of advanceOneTick.
     */
    private boolean tickAdvanced = false;
    private boolean reachedEnd = false;
    /** A seek was carried out; the viewers hear when the tick after it has synced. */
    private boolean seekFinishOwed = false;
    /**
     * Built on first use, because it needs the server's registry access.
     */
    @Nullable
    private StreamCodec<ByteBuf, Packet<? super ClientGamePacketListener>> gamePacketCodec;

    public ReplayServer(Thread serverThread, Minecraft minecraft, LevelStorageSource.LevelStorageAccess storageSource,
                        PackRepository packRepository, WorldStem worldStem, Services services,
                        LevelLoadListener levelLoadListener, MinecraftExt.StartReplayServerInfo startInfo) throws IOException {
        super(serverThread, minecraft, storageSource, packRepository, worldStem, services, levelLoadListener);
        this.playbackUUID = startInfo.playbackUUID();
        this.replayPath = startInfo.path();
        // A directory is read in place; a file is opened as a zip file system whose root stands
        // for the folder.
        if (Files.isDirectory(replayPath)) {
            // A record folder holds the same entries as an archive.
            this.archiveFileSystem = null;
        } else {
            this.archiveFileSystem = FileSystems.newFileSystem(replayPath);
        }
        try {
            Path root = archiveRoot();
            this.metadata = ReplayMetadata.read(root.resolve("metadata.json"));
            // These checks throw before any chunk is listed, and the catch below closes the
            // archive.
            ReplayMetadataPlaybackValidator.requirePlayableChunks(metadata);
            ReplayMetadataPlaybackValidator.requireCompatibleVersion(metadata);
            // Chunks are laid end to end in metadata order.
            int startTick = 0;
            for (Map.Entry<String, ReplayChunkMetadata> entry : metadata.chunks.entrySet()) {
                chunks.add(new PlayableChunk(entry.getKey(), entry.getValue(), startTick, root.resolve(entry.getKey())));
                // For example, durations of 100 and 250 give the chunks start ticks 0 and 100, and
                // a total of 350.
                startTick += entry.getValue().duration;
            }
            this.totalReplayTicks = startTick;
            // Recorded entity-data layouts let modded entity data be realigned to this game's fields.
            Path layouts = root.resolve(EntityDataLayoutSnapshot.FILE_NAME);
            // The translator is static, so it is reset first; otherwise layouts from an earlier
            // replay would stay when this archive has none.
            EntityDataFieldIdTranslator.reset();
            if (Files.isRegularFile(layouts)) {
                EntityDataFieldIdTranslator.setRecordedLayouts(EntityDataLayoutSnapshot.decode(Files.readAllBytes(layouts)));
            }
            this.chunkCache = new ReplayChunkCache(root);
            this.fastSeek = new FastSeekController(replayPath,
                    FastSeekSourceKey.trustDecision(metadata));
            // The controller loads its saved keyframe data for this replay path here; it is saved
            // again in stopServer.
            this.fastSeek.loadSidecar();
        } catch (IOException | RuntimeException e) {
            // A replay that cannot be opened leaves no archive open behind it.
            if (archiveFileSystem != null) {
                // Closing the zip before rethrowing keeps a failed open from holding the file,
                // since stopServer never runs for a half-built server.
                archiveFileSystem.close();
            }
            throw e;
        }
        // The player list is installed last, once every field it may read from this server is set.
        this.setPlayerList(new ReplayServerPlayerList(this, this.registries(), this.playerDataStorage));
    }

    private Path archiveRoot() {
        return archiveFileSystem == null ? replayPath : archiveFileSystem.getPath("/");
    }

    // ------------------------------------------------------------------------------------------
    // Server loop
    // ------------------------------------------------------------------------------------------

    @Override
    public void tickServer(BooleanSupplier hasTimeLeft) {
        // The replay update comes first so the vanilla tick that follows (entity tracking, chunk
        // sending) works on the world as of the new replay tick; the client sync comes after both.
        runReplayUpdate();
        super.tickServer(hasTimeLeft);
        syncClientsAfterRunUpdate();
    }

    /**
     * Between ticks the server waits here; a scheduled jump wakes it and is carried out at once
     * instead of on the next tick, which may be far off at a slow rate.
     */
    @Override
    public void waitForTasks() {
        jumpWaiter.waitForJumpTaskWindow();
        // Before the first update no chunk is open, so a jump scheduled that early waits for
        // startPlayback.
        if (started && pendingJumpTick >= 0) {
            try {
                processPendingJump();
            } catch (Throwable t) {
                // A failed jump ends in the same paused, not fast-forwarding state as a failed
                // replay update, and fails any waiting export.
                FlashReplay.LOGGER.error("[Flash Replay] Replay jump failed at tick {}; pausing", replayTick, t);
                failExportSeek(t);
                replayPaused = true;
                fastForwarding = false;
                isProcessingSnapshot = false;
            }
        }
    }

    /** Carries out a scheduled jump; returns whether there was one. */
    private boolean processPendingJump() throws IOException {
        int jump;
        // Reading and clearing the slot under the lock means a goToReplayTick racing with it is
        // either taken now or left for the next call, never lost.
        synchronized (jumpLock) {
            jump = pendingJumpTick;
            if (jump < 0) {
                return false;
            }
            pendingJumpTick = -1;
        }
        // If jumpTo throws, the flag below stays unset and the caller's catch handles the failure.
        jumpTo(jump);
        // Set even when the jump turned out to be to the current tick, so waiting viewers still
        // get told the tick is ready.
        seekFinishOwed = true;
        return true;
    }

    /** An export waiting for a seek ends with the seek's failure. */
    private static void failExportSeek(Throwable cause) {
        ExportJob exportJob = FlashReplay.EXPORT_JOB;
        if (exportJob != null) {
            exportJob.onServerTickFailed(cause);
        }
    }

    /** One replay update: pause requests, a pending jump, then one replay tick unless paused. */
    void runReplayUpdate() {
        // Recorded before any work, so getPartialReplayTick measures from the start of this
        // update.
        lastTickNanos = System.nanoTime();
        try {
            if (!started) {
                started = true;
                startPlayback();
            }
            Minecraft minecraft = Minecraft.getInstance();
            // The policy decides whether a pause of the client (its pause menu, or the editor UI
            // being active) also pauses the replay.
            if (minecraft != null && ReplayPauseRequestPolicy.shouldAutoPauseForClientPause(replayPaused,
                    minecraft.isPaused(), minecraft.screen != null && minecraft.screen.isPauseScreen(), ReplayUI.isActive())) {
                replayPaused = true;
            }
            if (pauseRequested) {
                pauseRequested = false;
                replayPaused = true;
                // A catch-up in progress settles on the tick it has reached.
                targetTick = ReplayPauseRequestPolicy.resolveTargetTick(replayTick, targetTick, targetTick >= 0);
            }
            // An update that carried out a jump does not also advance, and a transport suspension
            // holds playback without setting the paused flag.
            if (!processPendingJump() && !replayPaused && !isPreferencesTransportSuspended()) {
                advanceTicks(1);
                // For example, previewReplayRange(100, 200) jumps to 100, plays, and sets the
                // replay paused once an update leaves the tick at 200 or beyond.
                if (previewEndTick >= 0 && replayTick >= previewEndTick) {
                    previewEndTick = -1;
                    replayPaused = true;
                }
            }
            // The rate is applied every update, so a keyframed or manual change takes effect
            // within one server tick.
            applyDesiredTickRate();
            flushPositionUpdates();
        } catch (Throwable t) {
            // Any failure pauses the replay and clears the catch-up and snapshot flags, so the UI
            // does not show a seek that will never finish.
            FlashReplay.LOGGER.error("[Flash Replay] Replay playback failed at tick {}; pausing", replayTick, t);
            failExportSeek(t);
            replayPaused = true;
            fastForwarding = false;
            isProcessingSnapshot = false;
        } finally {
            // Cleared after the first update whether it succeeded or not.
            initializing = false;
        }
        // The jobs riding on playback log their own failures and never stop it.
        runSideJob("warm keyframe capture", this::captureWarmKeyframeIfDue);
        runSideJob("resource pack sync", this::tickRemotePacks);
        runSideJob("actor sync", this::syncActors);
    }

    private void runSideJob(String name, Runnable job) {
        try {
            job.run();
        } catch (Throwable t) {
            // Only the 1st and every 200th failure of a job are logged.
            int failures = sideJobFailures.merge(name, 1, Integer::sum);
            if (failures == 1 || failures % 200 == 0) {
                FlashReplay.LOGGER.warn("[Flash Replay] Replay {} failed at tick {} ({} failures)", name, replayTick, failures, t);
            }
        }
    }

    private void syncClientsAfterRunUpdate() {
        // Worked out before `lastSyncedTick` is overwritten, so it compares against the previous
        // sync.
        boolean tickChanged = replayTick != lastSyncedTick;
        lastSyncedTick = replayTick;
        // The tick-state hooks live in the server's tick rate manager mixin.
        if (tickRateManager() instanceof ServerTickRateManagerExt) {
            clientTickSync.syncAfterRunUpdate(tickRateManager(), FlashReplay.isExporting(), replayPaused, tickChanged,
                    false, fastForwarding);
        }
        // A seek sets this, and the viewers are told only after the vanilla tick following it has
        // sent the sought tick's packets.
        if (seekFinishOwed) {
            // The viewers have the sought tick's packets: an export frame waiting for it may be drawn.
            seekFinishOwed = false;
            for (ReplayPlayer viewer : getReplayViewers()) {
                PacketDistributor.sendToPlayer(viewer, FinishedServerTick.INSTANCE);
            }
        }
    }

    private void startPlayback() throws IOException {
        // Entities only enter the replay world through the recording (or as actor puppets), each
        // opening the spawn gate around its own spawn.
        for (ServerLevel level : getAllLevels()) {
            // The gate is closed on every level before the first chunk plays, so only
            // flushPendingEntities (which opens it around its own adds) lets entities in.
            if (level instanceof ServerLevelExt levelExt) {
                levelExt.flashReplay$setCanSpawnEntities(false);
            }
        }
        int first = 0;
        // Playback starts at the first chunk that carries a snapshot.
        while (first < chunks.size() - 1 && !hasSnapshot(chunks.get(first))) {
            first++;
        }
        PlayableChunk chunk = chunks.get(first);
        openChunk(first, true);
        replayTick = chunk.startTick();
        // Set even when the chosen chunk has no snapshot to play.
        processedSnapshot = true;
    }

    private boolean hasSnapshot(PlayableChunk chunk) {
        // Only an explicit false counts as having no snapshot; a missing value counts as having
        // one.
        return !Boolean.FALSE.equals(chunk.metadata().hasSnapshot);
    }

    /** Opens a chunk for playing; its snapshot is played when asked or when the chunk forces it. */
    private ReplayReader openChunk(int index, boolean playSnapshot) throws IOException {
        PlayableChunk chunk = chunks.get(index);
        ReplayReader reader = chunk.open(readerCache);
        // The chunk becomes current and the end flag is cleared before its snapshot plays, so
        // anything that reads them during the snapshot sees the new chunk.
        chunkIndex = index;
        reachedEnd = false;
        if ((playSnapshot || chunk.metadata().forcePlaySnapshot) && reader.hasSnapshot()) {
            playSnapshotFrames(reader, reader.snapshotFrames(), "snapshot of " + chunk.name());
        }
        return reader;
    }

    private void playSnapshotFrames(ReplayReader reader, List<ReplayReader.Frame> frames, String context) {
        // While this is set, custom payloads met in the snapshot are tracked as snapshot payloads.
        isProcessingSnapshot = true;
        try {
            for (ReplayReader.Frame frame : frames) {
                dispatch(frame, context);
            }
            // Snapshot frames may end without a next_tick action, so entities and configuration
            // queued by them are flushed here.
            gamePacketHandler.flushPendingEntities();
            configurationPacketHandler.flushPendingConfiguration();
        } finally {
            isProcessingSnapshot = false;
        }
    }

    private void dispatch(ReplayReader.Frame frame, String context) {
        Action action = frame.action();
        if (action == null) {
            // An optional action this build does not know is skipped.
            return;
        }
        ActionDispatcher.apply(action, this, frame.body(), registryAccess(), context);
    }

    /** Plays frames until {@code count} replay ticks have passed or the replay ends. */
    private void advanceTicks(int count) throws IOException {
        // Stops early once the last chunk runs out, so fewer than `count` ticks may pass.
        for (int i = 0; i < count && !reachedEnd; i++) {
            advanceOneTick();
        }
    }

    private void advanceOneTick() throws IOException {
        tickAdvanced = false;
        // Frames are read until one of them is the next_tick action; all the others (packets,
        // entity moves and so on) belong to the tick in progress.
        while (!tickAdvanced) {
            PlayableChunk chunk = chunks.get(chunkIndex);
            ReplayReader.Frame frame = chunk.nextFrame();
            if (frame == null) {
                if (chunkIndex + 1 >= chunks.size()) {
                    // At the end of the last chunk the tick never completes: the replay stays on
                    // its tick, is marked ended and is paused.
                    reachedEnd = true;
                    replayPaused = true;
                    return;
                }
                // The next chunk continues the same world: its snapshot is only played when forced.
                openChunk(chunkIndex + 1, false);
                continue;
            }
            dispatch(frame, chunk.name() + " @" + replayTick);
        }
    }

    /** The next_tick action: one replay tick has passed. */
    public void handleNextTick() {
        // Entities and configuration queued during this tick enter the world before the tick count
        // moves on.
        gamePacketHandler.flushPendingEntities();
        configurationPacketHandler.flushPendingConfiguration();
        replayTick++;
        tickAdvanced = true;
    }

    // ------------------------------------------------------------------------------------------
    // Seek
    // ------------------------------------------------------------------------------------------

    private void jumpTo(int requested) throws IOException {
        // For example, with 3600 ticks in all, a request for 5000 goes to 3600 and one for -5 goes
        // to 0.
        int target = Math.max(0, Math.min(requested, totalReplayTicks));
        targetTick = target;
        try {
            int current = replayTick;
            // Jumping to the current tick does nothing, but the finally block still clears the
            // target and sets the keyframe flag.
            if (target == current) {
                return;
            }
            PlayableChunk currentChunk = chunkIndex < 0 ? null : chunks.get(chunkIndex);
            // Only a forward jump inside the current chunk, or to its end tick, is played on from
            // the live world; anything else rebuilds the world from a snapshot.
            if (target > current && currentChunk != null && (currentChunk.containsTick(target) || target == currentChunk.endTick())) {
                // Forward in the same chunk: the world is already on the way there.
                catchUpTo(target);
                return;
            }
            seekFromSnapshot(target);
        } finally {
            // Cleared even on failure, so a later pause request does not settle on a jump that has
            // already ended.
            targetTick = -1;
            forceApplyKeyframes.set(true);
        }
    }

    private void catchUpTo(int target) throws IOException {
        // The flag stays set only while frames are being played to reach the target, and the
        // finally block clears it even when a frame fails.
        fastForwarding = true;
        try {
            while (replayTick < target && !reachedEnd) {
                advanceOneTick();
            }
        } finally {
            fastForwarding = false;
        }
        // The end flag is kept only when the last tick was reached, so requestReplayStart does not
        // treat an earlier spot as the end.
        if (replayTick < totalReplayTicks) {
            reachedEnd = false;
        }
    }

    private int chunkIndexFor(int tick) {
        for (int i = 0; i < chunks.size(); i++) {
            if (chunks.get(i).containsTick(tick)) {
                return i;
            }
        }
        // A tick past every chunk, such as the total tick count itself, maps to the last chunk.
        return chunks.size() - 1;
    }

    /** Restores the world at {@code target} from a snapshot: a warm keyframe if the plan allows, else the chunk's. */
    private void seekFromSnapshot(int target) throws IOException {
        int targetChunk = chunkIndexFor(target);
        int snapshotChunk = targetChunk;
        // For example, a target in chunk 3, which has no snapshot, with a snapshot in chunk 2,
        // rebuilds from chunk 2; chunk 0 is used whether or not it has one.
        while (snapshotChunk > 0 && !hasSnapshot(chunks.get(snapshotChunk))) {
            snapshotChunk--;
        }
        PlayableChunk segment = chunks.get(snapshotChunk);
        PlayableChunk keyframeChunk = chunks.get(targetChunk);
        // The plan weighs a keyframe for the target's chunk against replaying from the snapshot
        // chunk's start tick, with the cursor left unbounded.
        FastSeekPlan plan = fastSeek.plan(segment.startTick(), target, chunkKey(keyframeChunk).key().orElse(null),
                new FastSeekController.CursorBounds(0, Long.MAX_VALUE), null);

        // Both paths play a snapshot onto the world, so whatever the recording put there is
        // cleared first.
        resetWorldForSnapshot();
        if (plan.baseKind() == FastSeekPlan.BaseKind.KEYFRAME && plan.keyframeCandidate() != null) {
            try {
                restoreKeyframe(plan.keyframeCandidate(), targetChunk);
                catchUpTo(target);
                fastSeek.recordRestoreResult(FastSeekRestoreResult.restored(plan));
                processedSnapshot = true;
                return;
            } catch (Throwable t) {
                FlashReplay.LOGGER.warn("[Flash Replay] Keyframe restore at tick {} failed; seeking from the chunk snapshot",
                        plan.keyframeCandidate().tick(), t);
                fastSeek.recordRestoreResult(FastSeekRestoreResult.fallbackAfterFailure(plan, t));
                // A failed restore may have played part of the keyframe, so the world is cleared
                // again before the chunk snapshot plays.
                resetWorldForSnapshot();
            }
        } else {
            fastSeek.recordRestoreResult(FastSeekRestoreResult.skipped(plan));
        }
        openChunk(snapshotChunk, true);
        // The chunk snapshot stands for the state at the chunk's start tick, and the catch-up
        // plays the frames from there to the target.
        replayTick = segment.startTick();
        catchUpTo(target);
        processedSnapshot = true;
    }

    private void restoreKeyframe(Keyframe keyframe, int chunk) throws IOException {
        // The payload is decoded and checked before anything in the world changes, so a bad
        // keyframe fails before the restore begins.
        KeyframePayloadV1 payload = keyframe.decodePayloadForRestore();
        KeyframeRestorePayloadGuard.requireExecutable(payload);
        PlayableChunk playable = chunks.get(chunk);
        // The keyframe stands in for the chunk's own snapshot, which is not played.
        ReplayReader reader = playable.open(readerCache);
        chunkIndex = chunk;
        reachedEnd = false;
        // The keyframe's server snapshot is split with this chunk's action table, since the ids in
        // it refer to that chunk's actions.
        playSnapshotFrames(reader, parseFrames(reader, payload.serverSnapshot()), "keyframe @" + keyframe.tick());
        customPacketsInSnapshot.addAll(KeyframePacketSectionCodec.decode(ReplayByteBufs.decorator(registryAccess()),
                ReplayRawCustomPayload.STREAM_CODEC, payload.customPacketsInSnapshot()));
        // Boss bar and tab list packets go through the packet handler, which also passes them on
        // to the viewers.
        for (Packet<? super ClientGamePacketListener> packet : KeyframePacketSectionCodec.decode(gamePacketCodec(), payload.bossEvents())) {
            packet.handle(gamePacketHandler);
        }
        for (Packet<? super ClientGamePacketListener> packet : KeyframePacketSectionCodec.decode(gamePacketCodec(), payload.tabList())) {
            packet.handle(gamePacketHandler);
        }
        // The blob stores must report an exact restore; anything less throws, and seekFromSnapshot
        // falls back to the chunk snapshot.
        keyframe.readBlobSnapshotsForRestore(blobs -> BlobStore.applySnapshotPayloads(this, blobs).requireExactSeekRestored());
        // The chunk's reading cursor moves to the action right after the keyframe, so the catch-up
        // continues from the keyframe's tick.
        playable.seekCursor(keyframe.actionCursorOffset());
        replayTick = keyframe.tick();
    }

    /** Splits snapshot bytes into frames with the chunk reader's action table. */
    private static List<ReplayReader.Frame> parseFrames(ReplayReader reader, byte[] bytes) throws IOException {
        // Each frame is a VarInt action id, a four-byte big-endian body length, then the body. For
        // example, 03 00 00 00 05 followed by five bytes makes one frame for action 3.
        ByteBuf source = Unpooled.wrappedBuffer(bytes);
        List<ReplayReader.Frame> frames = new ArrayList<>();
        while (source.isReadable()) {
            int actionId = readVarInt(source);
            if (source.readableBytes() < Integer.BYTES) {
                throw new IOException("Keyframe snapshot frame header ended early");
            }
            int size = source.readInt();
            // A negative length or one longer than what is left means a damaged snapshot, and it
            // is rejected instead of read past its end.
            if (size < 0 || size > source.readableBytes()) {
                throw new IOException("Invalid keyframe snapshot frame size " + size);
            }
            List<String> names = reader.actionNames();
            if (actionId < 0 || actionId >= names.size()) {
                throw new IOException("Keyframe snapshot action id out of range: " + actionId);
            }
            // The body is a slice of the wrapped array, not a copy, and reading it moves the
            // source on to the next frame.
            frames.add(new ReplayReader.Frame(actionId, names.get(actionId), reader.actionFor(actionId), source.readSlice(size)));
        }
        return frames;
    }

    private static int readVarInt(ByteBuf source) throws IOException {
        // Seven bits are read per byte, lowest group first, and a set high bit means another byte
        // follows. For example, AC 02 gives 0x2C + (0x02 << 7) = 300. A sixth byte is rejected.
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            if (!source.isReadable()) {
                throw new IOException("Keyframe snapshot VarInt ended early");
            }
            int current = source.readByte() & 0xFF;
            value |= (current & 0x7F) << shift;
            if ((current & 0x80) == 0) {
                return value;
            }
        }
        throw new IOException("Keyframe snapshot VarInt is too large");
    }

    /** Clears what the recording put into the world, so a snapshot can be played onto it. */
    private void resetWorldForSnapshot() {
        // The viewers are listed once and used both to clear the mirrored state and to send the
        // final clear packet.
        List<ReplayPlayer> viewers = getReplayViewers();
        scoreboardMirror.clearForSnapshotPlay(viewers);
        mapDataMirror.clearForSnapshotPlay(viewers);
        playerInfoMirror.clear();
        // The viewers are told to remove each boss bar before the map is cleared, since afterwards
        // the ids are gone.
        for (UUID id : bossBars.keySet()) {
            getPlayerList().broadcastAll(ClientboundBossEventPacket.createRemovePacket(id));
        }
        bossBars.clear();
        customPacketsInSnapshot.clear();
        advancedAddEntityPayloads.clear();
        needsPositionUpdate.clear();
        gamePacketHandler.reset();
        configurationPacketHandler.clear();
        for (ServerLevel level : getAllLevels()) {
            // Entities are collected first and removed afterwards, so the level's entity
            // collection is not changed while it is being read.
            List<Entity> recorded = new ArrayList<>();
            for (Entity entity : level.getAllEntities()) {
                // Viewers and actor puppets survive the reset; the recorded local player is an
                // ordinary ServerPlayer and is taken out through the player list.
                if (!(entity instanceof ReplayPlayer) && !(entity instanceof ActorPuppet)) {
                    recorded.add(entity);
                }
            }
            recorded.forEach(this::removeRecordedEntity);
            if (level instanceof ServerLevelExt levelExt) {
                levelExt.flashReplay$clearSendableChunks();
                levelExt.flashReplay$clearResidentChunks();
            }
            if (level.getChunkSource() instanceof ServerChunkCacheExt cacheExt) {
                // Passing an empty set keeps no snapshot chunk at all.
                cacheExt.flashReplay$purgeSnapshotChunksExcept(new LongOpenHashSet());
            }
        }
        for (ReplayPlayer viewer : viewers) {
            // The clear goes to the viewers last, after the server side is already empty.
            PacketDistributor.sendToPlayer(viewer, ReplayClearEntities.INSTANCE);
        }
    }

    private FastSeekChunkKey.TrustDecision chunkKey(PlayableChunk chunk) {
        return FastSeekChunkKey.trustDecision(chunk.name(), chunk.metadata());
    }

    // ------------------------------------------------------------------------------------------
    // Warm keyframes and parity
    // ------------------------------------------------------------------------------------------

    private void captureWarmKeyframeIfDue() {
        // There is nothing to capture before the first chunk opens or after the replay ends.
        if (chunkIndex < 0 || reachedEnd) {
            return;
        }
        PlayableChunk chunk = chunks.get(chunkIndex);
        // Eligibility uses the manual rate chosen in the editor, not the keyframed one.
        boolean eligible = WarmKeyframeCapturePolicy.canCapture(replayPaused, fastForwarding, isProcessingSnapshot,
                getDesiredTickRate(true));
        // Blob state is only gathered when a capture can actually happen.
        BlobStore.SnapshotReadiness blobs = eligible && fastSeek.warmCache().isCaptureDue(replayTick)
                ? BlobStore.captureSnapshotReadiness(this) : null;
        // Encoding is wrapped in a supplier, so the live payload is built inside captureIfDue
        // rather than here. Whether it can be restored is judged from the encoded bytes together
        // with the blob readiness taken above.
        fastSeek.captureIfDue(replayTick, chunk.cursor(), chunkKey(chunk), eligible, () -> {
            byte[] encoded = KeyframePayloadCodec.encode(captureLivePayload());
            return new KeyframeWarmCache.CapturedPayload(encoded,
                    ReplayKeyframeCaptureReadiness.isCapturedKeyframeRestorable(encoded, blobs));
        }, blobs == null ? null : blobs.encodedPayloadsByStoreKey(), blobs == null ? null : blobs.fingerprintsByStoreKey());
    }

    /** The packets a fresh viewer would get for the world as it is now, as a live-world payload. */
    private KeyframePayloadV1 captureLivePayload() {
        // Capture needs a level and a recorded local player that is a ServerPlayer; otherwise it
        // throws, and runSideJob logs the failure.
        ServerLevel level = gamePacketHandler.level();
        Entity local = gamePacketHandler.localPlayer();
        if (level == null || !(local instanceof ServerPlayer localPlayer)) {
            throw new IllegalStateException("No recorded local player to capture");
        }
        ReplayReader reader = chunks.get(chunkIndex).reader();
        if (reader == null) {
            throw new IllegalStateException("Replay chunk reader released");
        }
        ReplayCustomSnapshotProviders.Capture custom = ReplayCustomSnapshotProviders.capture(this);
        // An incomplete custom capture throws with the provider's reason instead of producing a
        // keyframe that lacks part of the state.
        if (!custom.complete()) {
            throw new IllegalStateException(custom.blocker());
        }
        List<Packet<? super ClientGamePacketListener>> levelInfo = new ArrayList<>();
        SnapshotLevelInfoPackets.write(level.getWorldBorder(),
                new SnapshotLevelInfoPackets.TimeState(level.getGameTime(), level.getDayTime(),
                        level.getGameRules().get(GameRules.ADVANCE_TIME)),
                new SnapshotLevelInfoPackets.SpawnState(level.dimension(), level.getLevelData().getRespawnData().pos(),
                        level.getLevelData().getRespawnData().yaw(), level.getLevelData().getRespawnData().pitch()),
                new SnapshotLevelInfoPackets.WeatherState(level.isRaining(), level.getRainLevel(1.0F), level.getThunderLevel(1.0F)),
                levelInfo);
        // Chunks and entities go in a fixed order, so the same world gives the same bytes however it
        // was reached.
        List<Packet<? super ClientGamePacketListener>> chunkPackets = new ArrayList<>();
        if (level instanceof ServerLevelExt levelExt) {
            long[] keys = levelExt.flashReplay$getResidentChunksSnapshot().toLongArray();
            // Sorting the resident chunk keys gives the same packet order no matter in which order
            // the chunks were loaded.
            Arrays.sort(keys);
            for (long key : keys) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(ChunkKeys.x(key), ChunkKeys.z(key));
                // A resident key whose chunk is not loaded right now is left out.
                if (chunk != null) {
                    chunkPackets.add(new ClientboundLevelChunkWithLightPacket(chunk, level.getLightEngine(), null, null));
                }
            }
        }
        List<Entity> recorded = new ArrayList<>();
        for (Entity entity : level.getAllEntities()) {
            // Every ServerPlayer is left out here (viewers and the recorded local player alike);
            // the local player goes in through addLocalPlayer instead.
            if (!(entity instanceof ServerPlayer) && !(entity instanceof ActorPuppet)) {
                recorded.add(entity);
            }
        }
        recorded.sort(Comparator.comparingInt(Entity::getId));
        List<Packet<? super ClientGamePacketListener>> entities = SnapshotEntityCluster.toPackets(recorded);
        List<Packet<? super ClientGamePacketListener>> login = new ArrayList<>();
        // Before the recording's login packet has been handled the login section stays empty.
        if (gamePacketHandler.loginPacket() != null) {
            login.add(gamePacketHandler.loginPacket());
        }
        KeyframeLiveSnapshotPacketSet packetSet = KeyframeLiveSnapshotPacketSet.builder()
                .addConfiguration(KeyframeSnapshotSource.CONFIGURATION, configurationPacketHandler.packets())
                .addGame(KeyframeSnapshotSource.LOGIN, login)
                .addLocalPlayer(KeyframeLocalPlayerSnapshot.fromServerPlayer(localPlayer))
                .addGame(KeyframeSnapshotSource.PLAYER_INFO, playerInfoMirror.captureSnapshotPackets())
                .addGame(KeyframeSnapshotSource.OVERLAY, List.of())
                .addGame(KeyframeSnapshotSource.SCOREBOARD, scoreboardMirror.captureSnapshotPackets())
                .addGame(KeyframeSnapshotSource.LEVEL_INFO, levelInfo)
                .addGame(KeyframeSnapshotSource.CHUNKS, chunkPackets)
                .addGame(KeyframeSnapshotSource.HOTBAR_STATS, SnapshotHotbarStatsPackets.toPackets(localPlayer))
                .addGame(KeyframeSnapshotSource.ENTITIES, entities)
                .addGame(KeyframeSnapshotSource.MAP_DATA, mapDataMirror.captureSnapshotPackets())
                .addGame(KeyframeSnapshotSource.CUSTOM_GAME_PACKETS, custom.packets())
                .buildCompleteLiveWorld();
        // Boss bar packets go in map order and, within each bar, in the order they arrived, so
        // replaying them rebuilds every bar.
        List<Packet<? super ClientGamePacketListener>> bossPackets = new ArrayList<>();
        bossBars.values().forEach(bossPackets::addAll);
        return KeyframePayloadCapture.captureLiveWorld(reader, registryAccess(), configurationPacketCodec(), packetSet,
                gamePacketCodec(), customPacketsInSnapshot, bossPackets, SnapshotOverlayPackets.tabListPacket(tabListHeader, tabListFooter));
    }

    /** The state a viewer would be sent at this tick, reduced to a fingerprint. */
    public record TargetParityFingerprint(int tick, FastSeekStateFingerprint fingerprint) {
    }

    public TargetParityFingerprint flashReplay$captureCurrentParityFingerprint() {
        // Unlike the warm capture, this is not wrapped in a side job: a failing capture throws to
        // the caller.
        BlobStore.SnapshotReadiness blobs = BlobStore.captureSnapshotReadiness(this);
        return new TargetParityFingerprint(replayTick,
                FastSeekStateFingerprint.fromPayload(captureLivePayload(), blobs.fingerprintsByStoreKey()));
    }

    public FastSeekParityReport flashReplay$compareTargetParity(@Nullable TargetParityFingerprint warm,
                                                               @Nullable TargetParityFingerprint cold) {
        // Either side may be null, and a null fingerprint is passed on as null to the comparison.
        return FastSeekController.compareParity(warm == null ? null : warm.fingerprint(),
                cold == null ? null : cold.fingerprint());
    }

    public void flashReplay$setFastSeekKeyframeRestoreEnabled(boolean enabled) {
        fastSeek.setKeyframeRestoreEnabled(enabled);
    }

    @Nullable
    public KeyframeWarmCache.Diagnostics getFastSeekDiagnostics(int targetTick) {
        // Chooses the snapshot chunk the same way seekFromSnapshot does, so the diagnostics
        // describe the plan a real seek would get.
        int target = Math.max(0, Math.min(targetTick, totalReplayTicks));
        int index = chunkIndexFor(target);
        while (index > 0 && !hasSnapshot(chunks.get(index))) {
            index--;
        }
        return fastSeek.diagnostics(chunks.get(index).startTick(), target, chunkKey(chunks.get(chunkIndexFor(target))),
                new FastSeekController.CursorBounds(0, Long.MAX_VALUE));
    }

    public ReplayPlaybackCacheDiagnostics getPlaybackCacheDiagnostics() {
        int loaded = 0;
        ReplayChunkResidencyDiagnostics residency = null;
        ServerLevel level = gamePacketHandler.level();
        if (level != null) {
            // Without a level the loaded count stays 0 and no residency report is made.
            loaded = level.getChunkSource().getLoadedChunksCount();
            if (level.getChunkSource().chunkMap instanceof ChunkMapExt chunkMapExt && level instanceof ServerLevelExt levelExt) {
                residency = chunkMapExt.flashReplay$chunkResidencyDiagnostics(loaded,
                        levelExt.flashReplay$getSendableChunksSnapshot().size(), levelExt.flashReplay$getResidentChunkCount());
            }
        }
        return new ReplayPlaybackCacheDiagnostics(chunkCache.diagnostics(), readerCache.diagnostics(), loaded, residency,
                replayTick, targetTick, pendingJumpTick, replayPaused, fastForwarding, pauseRequested);
    }

    // ------------------------------------------------------------------------------------------
    // Transport
    // ------------------------------------------------------------------------------------------

    public int getReplayTick() {
        return replayTick;
    }

    public int flashReplay$getCurrentTick() {
        return replayTick;
    }

    public int getTotalReplayTicks() {
        return totalReplayTicks;
    }

    /** The replay tick plus how far the server is into the next one, for smooth camera effects. */
    public double getPartialReplayTick() {
        if (replayPaused || fastForwarding) {
            return replayTick;
        }
        // For example, at 20 ticks per second a tick lasts 50,000,000 ns, so 25 ms into it gives
        // tick + 0.5. The result is clamped to a whole tick, and the 0.01 floor keeps a zero rate
        // from dividing by zero.
        double nanosPerTick = 1.0E9 / Math.max(0.01f, getDesiredTickRate(false));
        double partial = (System.nanoTime() - lastTickNanos) / nanosPerTick;
        return replayTick + Math.max(0.0, Math.min(1.0, partial));
    }

    /** The tick a scheduled jump goes to, or -1. */
    public int jumpToTick() {
        return pendingJumpTick;
    }

    public void goToReplayTick(int tick) {
        synchronized (jumpLock) {
            // A later request replaces an earlier one that has not yet been carried out.
            pendingJumpTick = Math.max(0, tick);
        }
        jumpWaiter.signalJumpScheduled();
    }

    /** Plays {@code [startTick, endTick]} and pauses at its end. */
    public void previewReplayRange(int startTick, int endTick) {
        // The end is never before the start, so reversed arguments preview from the start onwards.
        previewEndTick = Math.max(startTick, endTick);
        goToReplayTick(startTick);
        replayPaused = false;
    }

    public void requestReplayPause() {
        pauseRequested = true;
    }

    public void requestReplayStart() {
        pauseRequested = false;
        previewEndTick = -1;
        // Starting at the end schedules a jump to tick 0, and the replay is unpaused either way.
        if (reachedEnd || replayTick >= totalReplayTicks) {
            // Starting at the end plays again from the start.
            goToReplayTick(0);
        }
        replayPaused = false;
    }

    public boolean isPreferencesTransportSuspended() {
        return preferencesTransportSuspensions.get() > 0;
    }

    public void acquirePreferencesTransportSuspension() {
        preferencesTransportSuspensions.incrementAndGet();
    }

    public void releasePreferencesTransportSuspension() {
        // Extra releases leave the count at zero instead of making it negative.
        preferencesTransportSuspensions.updateAndGet(count -> Math.max(0, count - 1));
    }

    public void setDesiredTickRate(float tickRate, boolean manual) {
        if (manual) {
            desiredTickRateManual = tickRate;
        } else {
            desiredTickRateKeyframed = tickRate;
        }
    }

    /** The rate chosen in the editor ({@code manual}), or the one in effect (keyframes first). */
    public float getDesiredTickRate(boolean manual) {
        if (manual) {
            return desiredTickRateManual;
        }
        float keyframed = desiredTickRateKeyframed;
        // Zero or a negative keyframed rate means keyframes are not asking for a rate. For
        // example, keyframed -1 with manual 10 gives 10, and keyframed 40 gives 40.
        return keyframed > 0 ? keyframed : desiredTickRateManual;
    }

    private void applyDesiredTickRate() {
        // The rate never drops below 0.1, and it is set only when it differs from the current one.
        float rate = Math.max(0.1f, getDesiredTickRate(false));
        if (Float.compare(tickRateManager().tickrate(), rate) != 0) {
            tickRateManager().setTickRate(rate);
        }
    }

    public boolean flashReplay$isFrozen() {
        return tickRateManager().isFrozen();
    }

    // ------------------------------------------------------------------------------------------
    // State
    // ------------------------------------------------------------------------------------------

    public ReplayMetadata getMetadata() {
        return metadata;
    }

    public UUID getPlaybackUUID() {
        return playbackUUID;
    }

    @Nullable
    public EditorState getEditorState() {
        if (editorState == null) {
            // A failed lookup is logged and leaves the field null, so the next call tries again.
            try {
                editorState = EditorStateManager.get(metadata.replayIdentifier);
            } catch (RuntimeException e) {
                FlashReplay.LOGGER.warn("[Flash Replay] No editor state for replay {}", metadata.replayIdentifier, e);
            }
        }
        return editorState;
    }

    public List<ReplayPlayer> getReplayViewers() {
        List<ReplayPlayer> viewers = new ArrayList<>();
        // Only ReplayPlayer instances count as viewers; the recorded local player and other fake
        // players are left out.
        for (ServerPlayer player : getPlayerList().getPlayers()) {
            if (player instanceof ReplayPlayer viewer) {
                viewers.add(viewer);
            }
        }
        return viewers;
    }

    @Nullable
    public Entity getInsertedActorPuppet(UUID actorId) {
        return actorSpawnManager.entityFor(actorId);
    }

    public void beginActorBlockEdit() {
        actorBlockEditDepth++;
    }

    public void endActorBlockEdit() {
        actorBlockEditDepth = Math.max(0, actorBlockEditDepth - 1);
    }

    private void syncActors() {
        EditorState state = getEditorState();
        if (state == null) {
            return;
        }
        // Puppets are spawned or removed for this tick before the director moves actors, so the
        // director finds the current puppets.
        actorSpawnManager.syncTick(this, state, replayTick);
        actorDirector.applyTick(state, replayTick, actor -> recordedEntityFor(actor.recordedEntityUuid, actor.recordedEntityId),
                actorSpawnManager::entityFor);
    }

    @Nullable
    private Entity recordedEntityFor(@Nullable UUID uuid, @Nullable Integer id) {
        ServerLevel level = gamePacketHandler.level();
        if (level == null) {
            return null;
        }
        // The UUID is tried first and the numeric id only when that finds nothing.
        Entity byUuid = uuid == null ? null : level.getEntity(uuid);
        return byUuid != null ? byUuid : id == null ? null : level.getEntity(id);
    }

    public ReplayAudioIndexService.Snapshot requestAudioIndex(List<ReplayAudioIndexRequest.ImportedTrack> importedTracks, int bins) {
        // The service and its cache directory are created once, on the first request.
        if (audioIndexService == null) {
            Path cacheDirectory = FlashReplayDataDirectories.tempFolder(FlashReplay.getPublicDataDirectory()).resolve("audio_index");
            audioIndexService = new ReplayAudioIndexService(new ReplayAudioIndexBuilder(
                    new ReplayAudioIndexCacheStore(cacheDirectory), this::isSoundPacket));
        }
        // Each chunk is fingerprinted by name, duration, size and hash.
        List<ReplayAudioIndexFingerprint.Chunk> chunkFingerprints = new ArrayList<>();
        for (PlayableChunk chunk : chunks) {
            chunkFingerprints.add(new ReplayAudioIndexFingerprint.Chunk(chunk.name(), chunk.duration(),
                    chunk.metadata().byteSize, chunk.metadata().sha256));
        }
        return audioIndexService.request(ReplayAudioIndexRequest.create(replayPath, metadata.replayIdentifier,
                totalReplayTicks, bins, chunkFingerprints, importedTracks));
    }

    private boolean isSoundPacket(byte[] packetBytes) {
        // The whole packet is decoded just to test its type; only the two sound packet types
        // count.
        Packet<? super ClientGamePacketListener> packet = gamePacketCodec().decode(Unpooled.wrappedBuffer(packetBytes));
        return packet instanceof ClientboundSoundPacket
                || packet instanceof ClientboundSoundEntityPacket;
    }

    // ------------------------------------------------------------------------------------------
    // Action sinks
    // ------------------------------------------------------------------------------------------

    private StreamCodec<ByteBuf, Packet<? super ClientGamePacketListener>> gamePacketCodec() {
        if (gamePacketCodec == null) {
            gamePacketCodec = GameProtocols.CLIENTBOUND_TEMPLATE.bind(ReplayByteBufs.decorator(registryAccess())).codec();
        }
        return gamePacketCodec;
    }

    private StreamCodec<ByteBuf, Packet<? super ClientConfigurationPacketListener>> configurationPacketCodec() {
        // Not cached; unlike the game codec it is not bound to the registries.
        return ConfigurationProtocols.CLIENTBOUND.codec();
    }

    public void handleGamePacket(RegistryFriendlyByteBuf friendlyByteBuf) {
        // The start index lets the exact encoded bytes of a custom payload be copied after
        // decoding. For example, a read from 10 to 42 copies 32 bytes. The false flag marks a
        // game-phase payload, and true marks a configuration one.
        int start = friendlyByteBuf.readerIndex();
        Packet<? super ClientGamePacketListener> packet = gamePacketCodec().decode(friendlyByteBuf);
        if (packet instanceof ClientboundCustomPayloadPacket) {
            byte[] raw = new byte[friendlyByteBuf.readerIndex() - start];
            friendlyByteBuf.getBytes(start, raw);
            ReplayCustomPayloadSnapshotPolicy.trackSnapshotPayload(customPacketsInSnapshot,
                    new ReplayRawCustomPayload(raw, false), isProcessingSnapshot, MAX_TRACKED_SNAPSHOT_PAYLOADS);
        }
        handlePacket(packet);
    }

    private void handlePacket(Packet<? super ClientGamePacketListener> packet) {
        // Only entity bootstrap packets may act on entities not yet added; any other packet (a
        // rider, a leash, a removal) finds them in their level.
        if (!AllowPendingEntityPacketSet.allowPendingEntity(packet)) {
            // Any packet other than an entity bootstrap packet first flushes pending entities, so
            // it finds them in their level.
            gamePacketHandler.flushPendingEntities();
        }
        try {
            packet.handle(gamePacketHandler);
        } catch (UnsupportedPacketException unsupported) {
            FlashReplay.LOGGER.debug("[Flash Replay] Skipping unsupported replay packet: {}", unsupported.getMessage());
        }
    }

    public void handleConfigurationPacket(RegistryFriendlyByteBuf friendlyByteBuf) {
        int start = friendlyByteBuf.readerIndex();
        Packet<? super ClientConfigurationPacketListener> packet = configurationPacketCodec().decode(friendlyByteBuf);
        if (packet instanceof ClientboundCustomPayloadPacket) {
            byte[] raw = new byte[friendlyByteBuf.readerIndex() - start];
            friendlyByteBuf.getBytes(start, raw);
            ReplayCustomPayloadSnapshotPolicy.trackSnapshotPayload(customPacketsInSnapshot,
                    new ReplayRawCustomPayload(raw, true), isProcessingSnapshot, MAX_TRACKED_SNAPSHOT_PAYLOADS);
        }
        // Configuration packets are not handled here; they wait for the next tick or snapshot end,
        // where flushPendingConfiguration applies them.
        configurationPacketHandler.queue(packet);
    }

    public void handleCreateLocalPlayer(RegistryFriendlyByteBuf friendlyByteBuf) {
        // Every field is read before the level check, so the buffer is fully consumed even when
        // the player cannot be created.
        UUID uuid = friendlyByteBuf.readUUID();
        double x = friendlyByteBuf.readDouble();
        double y = friendlyByteBuf.readDouble();
        double z = friendlyByteBuf.readDouble();
        float xRot = friendlyByteBuf.readFloat();
        float yRot = friendlyByteBuf.readFloat();
        float yHeadRot = friendlyByteBuf.readFloat();
        Vec3 velocity = friendlyByteBuf.readVec3();
        GameProfile profile = ByteBufCodecs.GAME_PROFILE.decode(friendlyByteBuf);
        int gameModeId = friendlyByteBuf.readVarInt();

        ServerLevel level = gamePacketHandler.level();
        if (level == null) {
            return;
        }
        // A local player created earlier is removed first, so only one recorded local player is
        // ever in the list.
        removeRecordedEntity(gamePacketHandler.localPlayer());
        // The profile keeps the decoded name and properties but takes the UUID written before it.
        GameProfile localProfile = new GameProfile(uuid, profile.name(), profile.properties());
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(localProfile, false);
        FakePlayer localPlayer = new FakePlayer(this, level, cookie.gameProfile(), cookie.clientInformation());
        // A recorded local player id is reused, so recorded packets aimed at that id reach this
        // player.
        if (gamePacketHandler.entityIndex.localPlayerId() >= 0) {
            localPlayer.setId(gamePacketHandler.entityIndex.localPlayerId());
        }
        // Placed before joining so it joins at the recorded spot, then placed again afterwards so
        // the recorded place and view are the ones that stay.
        localPlayer.snapTo(x, y, z, yRot, xRot);
        // The recorded player has no client: it joins through a connection that drops every send,
        // as actor puppets do.
        Connection connection = new Connection(PacketFlow.SERVERBOUND) {
            @Override
            public void send(Packet<?> packet, @Nullable ChannelFutureListener listener, boolean flush) {
            }
        };
        // The embedded channel gives the connection a channel before the player list takes it.
        new EmbeddedChannel(connection);
        getPlayerList().placeNewPlayer(connection, localPlayer, cookie);
        localPlayer.snapTo(x, y, z, yRot, xRot);
        localPlayer.setYHeadRot(yHeadRot);
        localPlayer.setDeltaMovement(velocity);
        localPlayer.setGameMode(GameType.byId(gameModeId));
    }

    /** Takes a recorded entity out of the world; a recorded player leaves the player list. */
    private void removeRecordedEntity(@Nullable Entity entity) {
        // A recorded player goes through the player list so its removal follows the player path; a
        // null entity is ignored.
        if (entity instanceof ServerPlayer player) {
            getPlayerList().remove(player);
        } else if (entity != null) {
            ReplayEntityTeardown.discardSafely(entity);
        }
    }

    public void handleLevelChunkCached(int id) {
        byte[] bytes = chunkCache.packetBytes(id);
        // A missing cache entry is logged and skipped rather than failing the tick.
        if (bytes == null) {
            FlashReplay.LOGGER.warn("[Flash Replay] Replay level chunk cache has no entry {}", id);
            return;
        }
        // Cached chunk packets go through handlePacket, so the pending-entity flush rule applies
        // to them too.
        handlePacket(gamePacketCodec().decode(ReplayByteBufs.create(Unpooled.wrappedBuffer(bytes), registryAccess())));
    }

    public void handleMoveEntities(RegistryFriendlyByteBuf friendlyByteBuf) {
        ReplayServerPositionUpdate.handleMoveEntities(this, friendlyByteBuf);
    }

    public void handleAccuratePlayerPosition(RegistryFriendlyByteBuf friendlyByteBuf) {
        ReplayServerPositionUpdate.handleAccuratePlayerPosition(this, friendlyByteBuf);
    }

    public void handleEmotecraftEmote(ReplayEmoteEvent event) {
        EmotecraftPlayback.cache(event);
    }

    Map<ResourceKey<Level>, IntSet> flashReplay$needsPositionUpdate() {
        return needsPositionUpdate;
    }

    ConfigurationPacketHandler flashReplay$configurationPacketHandler() {
        return configurationPacketHandler;
    }

    /** Entities moved by move_entities this tick send their new place to the viewers tracking them. */
    private void flushPositionUpdates() {
        // Each moved entity sends both a position sync and a head rotation to the viewers tracking
        // it; a missing level or entity is skipped.
        for (Map.Entry<ResourceKey<Level>, IntSet> entry : needsPositionUpdate.entrySet()) {
            ServerLevel level = getLevel(entry.getKey());
            if (level == null) {
                continue;
            }
            for (int id : entry.getValue()) {
                Entity entity = level.getEntity(id);
                if (entity == null) {
                    continue;
                }
                level.getChunkSource().broadcast(entity, ClientboundEntityPositionSyncPacket.of(entity));
                level.getChunkSource().broadcast(entity, new ClientboundRotateHeadPacket(entity,
                        ReplayServerPositionUpdate.encodeRotationByte(entity.getYHeadRot())));
            }
        }
        // Cleared after each flush, so an entity is resent only when a later move marks it again.
        needsPositionUpdate.clear();
    }

    // ------------------------------------------------------------------------------------------
    // Handler-side state
    // ------------------------------------------------------------------------------------------

    ReplayServerPlayerInfoMirror playerInfoMirror() {
        return playerInfoMirror;
    }

    ReplayServerScoreboardMirror scoreboardMirror() {
        return scoreboardMirror;
    }

    ReplayServerMapDataMirror mapDataMirror() {
        return mapDataMirror;
    }

    void rememberAdvancedAddEntityPayload(AdvancedAddEntityPayload payload) {
        // Keyed by entity id, so only the latest payload for an entity is kept.
        advancedAddEntityPayloads.put(payload.entityId(), payload);
    }

    /** Keeps the packets that make up each boss bar and passes the update on. */
    void updateBossBar(ClientboundBossEventPacket packet) {
        // An add starts a new list holding only that packet, updates are appended to a bar's list
        // only if the bar is known, and a remove drops the list. For example, add, progress and
        // progress leave three packets, and a later add resets the list to one.
        packet.dispatch(new ClientboundBossEventPacket.Handler() {
            @Override
            public void add(UUID id, Component name, float progress, BossEvent.BossBarColor color,
                            BossEvent.BossBarOverlay overlay, boolean darkenScreen,
                            boolean playMusic, boolean createWorldFog) {
                bossBars.put(id, new ArrayList<>(List.of(packet)));
            }

            @Override
            public void remove(UUID id) {
                bossBars.remove(id);
            }

            @Override
            public void updateProgress(UUID id, float progress) {
                append(id);
            }

            @Override
            public void updateName(UUID id, Component name) {
                append(id);
            }

            @Override
            public void updateStyle(UUID id, BossEvent.BossBarColor color,
                                    BossEvent.BossBarOverlay overlay) {
                append(id);
            }

            @Override
            public void updateProperties(UUID id, boolean darkenScreen, boolean playMusic, boolean createWorldFog) {
                append(id);
            }

            private void append(UUID id) {
                List<ClientboundBossEventPacket> packets = bossBars.get(id);
                if (packets != null) {
                    packets.add(packet);
                }
            }
        });
        // The packet reaches every player whether or not its bar is known here.
        getPlayerList().broadcastAll(packet);
    }

    void pushRemotePack(UUID uuid, String url, String hash) {
        remotePackManager.pushRemotePack(uuid, url, hash);
    }

    void popRemotePack(UUID uuid) {
        remotePackManager.popRemotePack(uuid);
    }

    void popAllRemotePacks() {
        remotePackManager.popAllRemotePacks();
    }

    /** Brings the viewers' server packs in line with the recording and the editor's toggle. */
    private void tickRemotePacks() {
        // Without editor state the pack sync is skipped for this update.
        EditorState state = getEditorState();
        if (state != null) {
            remotePackManager.tickResourcePacks(state);
        }
    }

    void setTabListCustomization(Component header, Component footer) {
        remotePackManager.setTabListCustomization(header, footer);
    }

    Map<UUID, ReplayResourcePackSync.RemotePack> flashReplay$remotePacks() {
        return remotePacks;
    }

    Map<UUID, ReplayResourcePackSync.RemotePack> flashReplay$oldRemotePacks() {
        return oldRemotePacks;
    }

    void flashReplay$putRemotePack(UUID uuid, String url, String hash) {
        // A push with an id already present replaces that pack.
        remotePacks.put(uuid, new ReplayResourcePackSync.RemotePack(uuid, url, hash));
    }

    void flashReplay$removeRemotePack(UUID uuid) {
        remotePacks.remove(uuid);
    }

    void flashReplay$clearRemotePacks() {
        remotePacks.clear();
    }

    ReplayServerRemotePackManager flashReplay$remotePackManager() {
        return remotePackManager;
    }

    Component flashReplay$getTabListHeader() {
        return tabListHeader;
    }

    Component flashReplay$getTabListFooter() {
        return tabListFooter;
    }

    void flashReplay$setTabListHeader(Component header) {
        this.tabListHeader = header;
    }

    void flashReplay$setTabListFooter(Component footer) {
        this.tabListFooter = footer;
    }

    void flashReplay$setHasServerResourcePack(boolean hasServerResourcePack) {
        this.hasServerResourcePack = hasServerResourcePack;
    }

    @Nullable
    Component flashReplay$getShutdownReason() {
        return shutdownReason;
    }

    /** Stops the replay, telling the viewers why. */
    public void stopWithReason(Component reason) {
        this.shutdownReason = reason;
        // The reason is stored before the halt, so shutdown code can read it through the getter.
        halt(false);
    }

    /** The replay world is a throwaway: nothing of it (chunks, level data, players) is saved. */
    public boolean saveAllChunks(boolean suppressLogs, boolean flush, boolean force) {
        // Always reports that nothing was saved.
        return false;
    }

    @Override
    public void stopServer() {
        // The cleanup runs in a finally block, so the sidecar, caches, translator and archive are
        // dealt with even when the vanilla stop throws.
        try {
            super.stopServer();
        } finally {
            fastSeek.saveSidecar();
            readerCache.clear();
            chunkCache.clear();
            if (audioIndexService != null) {
                audioIndexService.close();
            }
            actorDirector.reset();
            actorSpawnManager.reset();
            // The translator is static, so it is reset to keep this replay's layouts from reaching
            // the next one.
            EntityDataFieldIdTranslator.reset();
            if (archiveFileSystem != null) {
                try {
                    archiveFileSystem.close();
                } catch (IOException e) {
                    FlashReplay.LOGGER.warn("[Flash Replay] Failed to close replay archive {}", replayPath, e);
                }
            }
        }
    }

    /**
     * Configuration-phase packets of the recording. They are kept (the latest of each kind of
     * state) so a keyframe can hand them to a fresh viewer; resource packs go to the recorded pack
     * list and custom payloads to the snapshot payloads when they are flushed.
     */
    final class ConfigurationPacketHandler {
        /**
         * `pending` holds packets queued since the last flush; `received` holds every packet
         * flushed since the last clear, in order.
         */
        private final List<Packet<? super ClientConfigurationPacketListener>> pending = new ArrayList<>();
        private final List<Packet<? super ClientConfigurationPacketListener>> received = new ArrayList<>();

        void queue(Packet<? super ClientConfigurationPacketListener> packet) {
            pending.add(packet);
        }

        void flushPendingConfiguration() {
            // Each resource pack push or pop also updates the recorded pack list; a pop with no id
            // removes every pack.
            for (Packet<? super ClientConfigurationPacketListener> packet : pending) {
                if (packet instanceof ClientboundResourcePackPushPacket push) {
                    pushRemotePack(push.id(), push.url(), push.hash());
                } else if (packet instanceof ClientboundResourcePackPopPacket pop) {
                    if (pop.id().isPresent()) {
                        popRemotePack(pop.id().get());
                    } else {
                        popAllRemotePacks();
                    }
                }
                // Every flushed packet is appended, packs included, so the list is the
                // configuration history in the order it was played.
                received.add(packet);
            }
            pending.clear();
        }

        List<Packet<? super ClientConfigurationPacketListener>> packets() {
            // Returns a copy, so later flushes do not change a list already handed out.
            return List.copyOf(received);
        }

        void clear() {
            // Both lists are emptied on a snapshot reset, so configuration from before a seek is
            // not carried into keyframes captured after it.
            pending.clear();
            received.clear();
        }
    }
}
