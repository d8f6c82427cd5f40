/*
 * Boots the mod on the client and keeps its shared static state: the active Recorder, the active
 * ExportJob, the cached config and the replay-session flags. The constructor wires lifecycle,
 * tick, screen and shutdown listeners and registers the built-in and compat action handlers.
 * Client setup then loads config, makes the data folders and starts background services. Each
 * client tick runs a fixed sequence: refresh the replay flag, bind the editor backend, drive
 * recording, read key presses, start queued exports and run title-screen work. RECORDER is swapped
 * only under RECORDER_LOCK and EXPORT_JOB only through ExportLifecycle under EXPORT_LOCK, so a
 * finished recording or job is detached before it is written out or cleared.
 */
package com.mivefen.flashreplay;

import com.mivefen.flashreplay.action.ActionRegistry;
import com.mivefen.flashreplay.actor.possession.ActorPoseCaptureClientHook;
import com.mivefen.flashreplay.actor.possession.ActorPossessionClientHook;
import com.mivefen.flashreplay.capture.catalog.CaptureClipRecord;
import com.mivefen.flashreplay.capture.export.CaptureClipRequestLimiter;
import com.mivefen.flashreplay.capture.export.CaptureClipSaveCoordinator;
import com.mivefen.flashreplay.capture.export.SaveLastService;
import com.mivefen.flashreplay.cinematic.runtime.CinematicRuntimeEditor;
import com.mivefen.flashreplay.cinematic.store.CinematicProjectIndexStore;
import com.mivefen.flashreplay.cinematic.store.CinematicProjectStore;
import com.mivefen.flashreplay.combo_options.RecordingControlsLocation;
import com.mivefen.flashreplay.combo_options.StudioMode;
import com.mivefen.flashreplay.combo_options.VideoCodec;
import com.mivefen.flashreplay.compat.SnapshotModdedState;
import com.mivefen.flashreplay.compat.actor.ActorBlobInitializer;
import com.mivefen.flashreplay.compat.armourers_workshop.ArmourersWorkshopPlugin;
import com.mivefen.flashreplay.compat.cpm.CpmPlugin;
import com.mivefen.flashreplay.compat.curios.CuriosPlugin;
import com.mivefen.flashreplay.compat.emote.EmotecraftPlugin;
import com.mivefen.flashreplay.compat.pehkui.PehkuiPlugin;
import com.mivefen.flashreplay.compat.plasmo_voice.PlasmoVoicePlayback;
import com.mivefen.flashreplay.compat.plasmo_voice.PlasmoVoicePlugin;
import com.mivefen.flashreplay.compat.sable.SablePlugin;
import com.mivefen.flashreplay.compat.simple_voice_chat.ReplayVoiceChatPolicy;
import com.mivefen.flashreplay.configuration.FlashReplayConfigV1;
import com.mivefen.flashreplay.editor.ui.preferences.ImGuiPreferencesSurface;
import com.mivefen.flashreplay.editor.ui.windows.CaptureHubWindow;
import com.mivefen.flashreplay.exporting.ExportJob;
import com.mivefen.flashreplay.exporting.ExportJobQueue;
import com.mivefen.flashreplay.exporting.ExportSettings;
import com.mivefen.flashreplay.exporting.TurboExportConfig;
import com.mivefen.flashreplay.exporting.profile.FlashReplayExtrasConfig;
import com.mivefen.flashreplay.ext.MinecraftExt;
import com.mivefen.flashreplay.keyframe.interpolation.InterpolationType;
import com.mivefen.flashreplay.nativelib.FfmpegCliProvisioner;
import com.mivefen.flashreplay.packet.AddEventMarker;
import com.mivefen.flashreplay.packet.CompanionPayloadHandler;
import com.mivefen.flashreplay.packet.FinishRecordingRequest;
import com.mivefen.flashreplay.packet.FinishedServerTick;
import com.mivefen.flashreplay.packet.ReplayAccurateEntityPosition;
import com.mivefen.flashreplay.packet.ReplayClearEntities;
import com.mivefen.flashreplay.packet.ReplayClearParticles;
import com.mivefen.flashreplay.packet.ReplayForceClientTick;
import com.mivefen.flashreplay.packet.ReplayInstantlyLerp;
import com.mivefen.flashreplay.packet.ReplayRawCustomPayload;
import com.mivefen.flashreplay.packet.ReplayRemoteExperience;
import com.mivefen.flashreplay.packet.ReplayRemoteFoodData;
import com.mivefen.flashreplay.packet.ReplayRemoteSelectHotbarSlot;
import com.mivefen.flashreplay.packet.ReplayRemoteSetSlot;
import com.mivefen.flashreplay.packet.ReplaySetBorderLerpStartTime;
import com.mivefen.flashreplay.packet.ReplayVoiceChatSound;
import com.mivefen.flashreplay.packet.SetSessionMetadata;
import com.mivefen.flashreplay.packet.StartRecordingRequest;
import com.mivefen.flashreplay.playback.MinecraftReplayDisconnectBridge;
import com.mivefen.flashreplay.playback.ReplayClientSideEffects;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.record.Recorder;
import com.mivefen.flashreplay.record.ReplayExporter;
import com.mivefen.flashreplay.record.ReplayHealthClassifier;
import com.mivefen.flashreplay.record.ReplayMarker;
import com.mivefen.flashreplay.record.ReplayMetadata;
import com.mivefen.flashreplay.screen.FfmpegDependencyPrompt;
import com.mivefen.flashreplay.screen.FlashReplayButton;
import com.mivefen.flashreplay.screen.PauseRecordingControlsLayout;
import com.mivefen.flashreplay.screen.RecoverRecordingsScreen;
import com.mivefen.flashreplay.screen.TitleScreenReplayButtonLayout;
import com.mivefen.flashreplay.screen.select_replay.SelectReplayScreen;
import com.mivefen.flashreplay.state.EditorAutosaveManager;
import com.mivefen.flashreplay.state.EditorBackendInstaller;
import com.mivefen.flashreplay.state.EditorStateManager;
import com.mivefen.flashreplay.storage.DurableFiles;
import com.mivefen.flashreplay.update.FlashReplayUpdateChecker;
import com.mivefen.flashreplay.util.FlashReplayThreads;
import com.mivefen.flashreplay.visuals.InterfaceLayerEventHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;

import net.minecraft.SharedConstants;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.server.WorldStem;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.ServerPacksSource;
import net.minecraft.util.Util;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.GameShuttingDownEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.HandlerThread;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's entry point, constructed by NeoForge on the client. It owns the process-wide state
 * (config, the active recording, the active export) and wires every listener, key mapping and
 * payload.
 */
@Mod(value = FlashReplayResourceLocations.PUBLIC_NAMESPACE, dist = Dist.CLIENT)
public class FlashReplay {
    /**
     * Shared by the rest of the mod as well; FilePlayerSkin, for one, logs its load failures
     * through it.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("flashreplay");

    /**
     * The active recording, or null when nothing is being recorded.
     */
    public static volatile Recorder RECORDER;
    /**
     * The active export, or null. Installed and cleared only through ExportLifecycle under
     * EXPORT_LOCK.
     */
    public static volatile ExportJob EXPORT_JOB;

    /**
     * Both flags are fixed in the constructor from whether the mod ids "bobby" and
     * "distanthorizons" are loaded. They are plain statics and are never changed afterwards in
     * this class.
     */
    public static boolean isBobbyLoaded;
    public static boolean supportsDistantHorizons;

    /**
     * Action ids handed to FlashReplayKeybindings.createCaptureKeyBind. Each one names a capture
     * key and pairs with the clip length declared just below it.
     */
    private static final String SAVE_LAST_ACTION_ID = "save_last_60";
    private static final String HIGHLIGHT_ACTION_ID = "highlight_30";
    /**
     * Clip lengths in seconds used when a capture key fires: tickKeyMappings maps SAVE_LAST_60 to
     * 60 and HIGHLIGHT_30 to 30.
     */
    private static final int SAVE_LAST_SECONDS = 60;
    private static final int HIGHLIGHT_SECONDS = 30;
    /**
     * Marker key N is named "flashreplay.keybind.create_marker_N".
     */
    private static final int MARKER_KEY_COUNT = 1;

    /**
     * Separate monitors, so holding one does not stall another. A slow config load does not hold
     * up a recorder swap, an export install or a replay open. Each lock guards only the state its
     * name says.
     */
    private static final Object CONFIG_LOCK = new Object();
    private static final Object EXPORT_LOCK = new Object();
    private static final Object OPEN_LOCK = new Object();
    private static final Object RECORDER_LOCK = new Object();

    /**
     * Filled lazily through FlashReplayConfigService, which is handed CONFIG_LOCK along with a
     * getter and a setter for each field. onGameShuttingDown reads config directly, so null there
     * means it was never loaded.
     */
    private static FlashReplayConfigV1 config;
    private static Path configDirectory;
    /**
     * isInReplay is recomputed from the integrated server at the start of every client tick.
     * openingReplay is set and cleared through ReplayOpenFlow under OPEN_LOCK to refuse a second
     * open while one runs.
     */
    private static volatile boolean isInReplay;
    private static volatile boolean openingReplay;
    /**
     * Overwritten with the container's version in the constructor. The default only shows if that
     * never ran.
     */
    private static String modVersion = "0.0.0";

    /**
     * Filled once during key mapping registration. saveLast60Key stays null until then, and
     * tickKeyMappings uses that as its not-yet-registered check.
     */
    private static final List<KeyMapping> markerKeys = new ArrayList<>();
    private static KeyMapping saveLast60Key;
    private static KeyMapping highlight30Key;
    /**
     * One limiter is shared by every clip save, whichever capture key triggered it. It is built
     * with 3 and a ten-second duration.
     */
    private static final CaptureClipRequestLimiter CLIP_LIMITER = new CaptureClipRequestLimiter(3, Duration.ofSeconds(10));

    /**
     * Built from the process environment during client setup. While it is null, the per-tick smoke
     * step is left out.
     */
    @Nullable
    private static FlashReplayRuntimeSmoke runtimeSmoke;
    /**
     * The replay server the editor backend was installed for, so it is installed once per replay.
     */
    @Nullable
    private static ReplayServer backendInstalledFor;
    /**
     * The file of the replay opened last; the cinematic project is bound to it.
     */
    @Nullable
    private static Path openedReplayPath;
    /**
     * The connection an automatic recording was started (or finished) for, so a finished
     * recording does not restart on the same connection.
     */
    @Nullable
    private static Object autoStartConnection;
    /**
     * Both latch to true once and are never reset. The recovery scan and the update toast
     * therefore each happen at most once per game session.
     */
    private static boolean titleScreenTasksDone;
    private static boolean updateToastShown;

    /**
     * Runs before any of the setup events it registers for. Everything that must exist before the
     * first chunk header is read is registered here rather than in onClientSetup.
     */
    public FlashReplay(IEventBus modEventBus, ModContainer modContainer) {
        modVersion = modContainer.getModInfo().getVersion().toString();
        isBobbyLoaded = ModList.get().isLoaded("bobby");
        supportsDistantHorizons = ModList.get().isLoaded("distanthorizons");

        // Setup, key mapping and payload registration arrive on the mod bus. Per-tick, shutdown
        // and screen events come from the game bus.
        modEventBus.addListener(FMLClientSetupEvent.class, FlashReplay::onClientSetup);
        modEventBus.addListener(RegisterKeyMappingsEvent.class, FlashReplay::onRegisterKeyMappings);
        modEventBus.addListener(RegisterPayloadHandlersEvent.class, FlashReplay::onRegisterPayloadHandlers);

        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, FlashReplay::onClientTick);
        NeoForge.EVENT_BUS.addListener(GameShuttingDownEvent.class, FlashReplay::onGameShuttingDown);
        NeoForge.EVENT_BUS.addListener(ScreenEvent.Init.Post.class, FlashReplay::onScreenInit);
        InterfaceLayerEventHandler.register(NeoForge.EVENT_BUS);

        modContainer.registerExtensionPoint(IConfigScreenFactory.class, (container, parent) -> createConfigScreen(parent));

        // Actions must be known before the first recording or replay reads a chunk header.
        ActorBlobInitializer.registerBuiltInHandlers();
        // Voice actions are added through ActionRegistry::register. The sable and plasmovoice
        // plugins are registered only when their mod is loaded, while the other plugins are
        // registered unconditionally.
        ReplayVoiceChatPolicy.registerVoiceAction(ActionRegistry::register);
        EmotecraftPlugin.register();
        if (ModList.get().isLoaded("sable")) {
            SablePlugin.register();
        }
        CuriosPlugin.register();
        if (ModList.get().isLoaded("plasmovoice")) {
            PlasmoVoicePlugin.register();
        }
        ArmourersWorkshopPlugin.register();
        PehkuiPlugin.register();
        CpmPlugin.register();
    }

    /**
     * getConfig runs first so the config is cached before the other services read it. Its result
     * supplies the FFmpeg path and the recent replay list below.
     */
    private static void onClientSetup(FMLClientSetupEvent event) {
        FlashReplayConfigV1 loaded = getConfig();
        Path dataDirectory = getPublicDataDirectory();
        // Folders are created before the export queue persistence and the cleanup task are pointed
        // into them. A folder that cannot be made is only logged, and setup carries on.
        createDataDirectories(dataDirectory);

        FlashReplayExtrasConfig.initialize(getConfigDirectory());
        TurboExportConfig.load(getConfigDirectory().resolve(TurboExportConfig.FILE_NAME));
        // A supplier rather than the config object, so InterpolationType receives whatever
        // getConfig returns at the moment it asks.
        InterpolationType.setConfigSupplier(FlashReplay::getConfig);
        ExportJobQueue.configurePersistence(FlashReplayDataDirectories.exportQueueFile(dataDirectory), dataDirectory);

        // The autosave manager may not exist. When it does, the launch's crash state is captured
        // here, and onGameShuttingDown later marks the clean exit that pairs with it.
        EditorAutosaveManager autosave = EditorAutosaveManager.getInstance();
        if (autosave != null) {
            autosave.captureLaunchCrashState();
        }

        // FFmpeg provisioning and the update checker share the cache folder under the data
        // directory. Both are started through their Async methods, so setup does not wait for
        // them.
        Path cacheRoot = dataDirectory.resolve("cache");
        FfmpegCliProvisioner.initialize(cacheRoot, gameDirectory(), loaded.exporting.ffmpegCliPath).ensureReadyAsync();
        VideoCodec.warmEncoderAvailability();
        FlashReplayUpdateChecker.initialize(modVersion, SharedConstants.getCurrentVersion().name(), cacheRoot,
                FlashReplayExtrasConfig.isUpdateCheckEnabled()).checkAsync();

        // The Capture Hub gets suppliers and callbacks rather than values, so it always reads the
        // current RECORDER. The name supplier yields an empty string when nothing is recording or
        // the recording is unnamed.
        CaptureHubWindow.install(CaptureSessionsBinding.build(
                () -> RECORDER,
                () -> {
                    Recorder recorder = RECORDER;
                    return recorder == null || recorder.metadata().name == null ? "" : recorder.metadata().name;
                },
                () -> setRecordingPaused(true),
                () -> setRecordingPaused(false),
                FlashReplay::finishRecordingReplay,
                output -> Util.getPlatform().openPath(Path.of(output))
        ));

        // Handed the replay folders, the editor-state folders and the recent replays list. It runs
        // on backgroundExecutor, so setup does not wait on it.
        EditorStateCleanupTasks.deleteUnusedReplayStatesAsync(getReplayFolders(), getEditorStateDirectories(),
                loaded.internal.recentReplays, backgroundExecutor(), LOGGER);

        runtimeSmoke = FlashReplayRuntimeSmoke.fromEnvironment(System.getenv());
        LOGGER.info("[Flash Replay] {} set up; data in {}", modVersion, dataDirectory);
    }

    /**
     * Each folder is tried on its own, so one failure does not stop the rest from being created.
     */
    private static void createDataDirectories(Path dataDirectory) {
        for (Path folder : List.of(
                FlashReplayDataDirectories.replayFolder(dataDirectory),
                FlashReplayDataDirectories.editorStatesFolder(dataDirectory),
                FlashReplayDataDirectories.cinematicProjectsFolder(dataDirectory),
                FlashReplayDataDirectories.tempFolder(dataDirectory))) {
            try {
                Files.createDirectories(folder);
            } catch (IOException e) {
                LOGGER.error("Unable to create Flash Replay folder {}", folder, e);
            }
        }
    }

    /**
     * Marker keys are numbered from 1. With MARKER_KEY_COUNT at 1, only marker key 1 exists. The
     * two capture keys are stored in fields so tickKeyMappings can poll them.
     */
    private static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.registerCategory(FlashReplayKeybindings.keyCategory());
        for (int i = 1; i <= MARKER_KEY_COUNT; i++) {
            markerKeys.add(FlashReplayKeybindings.createMarkerKeyBind(i));
        }
        saveLast60Key = FlashReplayKeybindings.createCaptureKeyBind(SAVE_LAST_ACTION_ID);
        highlight30Key = FlashReplayKeybindings.createCaptureKeyBind(HIGHLIGHT_ACTION_ID);
        FlashReplayKeybindings.registerKeyBindings(event::register, markerKeys.toArray(KeyMapping[]::new));
        FlashReplayKeybindings.registerKeyBindings(event::register, saveLast60Key, highlight30Key);
    }

    /**
     * Every payload here is play-to-client, and each handler only forwards to a static handler.
     * All of them use the registrar's default thread except FinishedServerTick.
     */
    private static void onRegisterPayloadHandlers(RegisterPayloadHandlersEvent event) {
        // Optional, so servers without the companion plugin still accept the client.
        PayloadRegistrar registrar = event.registrar("1").optional();
        // The four companion requests start a recording, finish it, add a marker and set session
        // metadata. Each is forwarded without its context.
        registrar.playToClient(StartRecordingRequest.TYPE, StartRecordingRequest.STREAM_CODEC,
                (payload, context) -> CompanionPayloadHandler.handleStartRecording(payload));
        registrar.playToClient(FinishRecordingRequest.TYPE, FinishRecordingRequest.STREAM_CODEC,
                (payload, context) -> CompanionPayloadHandler.handleFinishRecording(payload));
        registrar.playToClient(AddEventMarker.TYPE, AddEventMarker.STREAM_CODEC,
                (payload, context) -> CompanionPayloadHandler.handleAddEventMarker(payload));
        registrar.playToClient(SetSessionMetadata.TYPE, SetSessionMetadata.STREAM_CODEC,
                (payload, context) -> CompanionPayloadHandler.handleSetSessionMetadata(payload));
        // Signals from the replay server to its viewer; they carry no data.
        registrar.playToClient(ReplayForceClientTick.TYPE, StreamCodec.unit(ReplayForceClientTick.INSTANCE),
                (payload, context) -> ReplayClientSideEffects.forceClientTickAsync());
        registrar.playToClient(ReplayClearParticles.TYPE, StreamCodec.unit(ReplayClearParticles.INSTANCE),
                (payload, context) -> ReplayClientSideEffects.clearParticlesAsync());
        registrar.playToClient(ReplayClearEntities.TYPE, StreamCodec.unit(ReplayClearEntities.INSTANCE),
                (payload, context) -> ReplayClientSideEffects.clearEntitiesAsync());
        registrar.playToClient(ReplayInstantlyLerp.TYPE, StreamCodec.unit(ReplayInstantlyLerp.INSTANCE),
                (payload, context) -> ReplayClientSideEffects.instantlyLerpAsync());
        // The spectated player's first-person HUD data, its exact position, other mods' recorded
        // packets and the start of a world border lerp.
        registrar.playToClient(ReplayRemoteSetSlot.TYPE, ReplayRemoteSetSlot.STREAM_CODEC,
                (payload, context) -> ReplayClientSideEffects.setRemoteSlotAsync(payload));
        registrar.playToClient(ReplayRemoteSelectHotbarSlot.TYPE, ReplayRemoteSelectHotbarSlot.STREAM_CODEC,
                (payload, context) -> ReplayClientSideEffects.selectRemoteHotbarSlotAsync(payload));
        registrar.playToClient(ReplayRemoteExperience.TYPE, ReplayRemoteExperience.STREAM_CODEC,
                (payload, context) -> ReplayClientSideEffects.setRemoteExperienceAsync(payload));
        registrar.playToClient(ReplayRemoteFoodData.TYPE, ReplayRemoteFoodData.STREAM_CODEC,
                (payload, context) -> ReplayClientSideEffects.setRemoteFoodDataAsync(payload));
        registrar.playToClient(ReplayAccurateEntityPosition.TYPE, ReplayAccurateEntityPosition.STREAM_CODEC,
                (payload, context) -> ReplayClientSideEffects.applyAccurateEntityPositionAsync(payload));
        registrar.playToClient(ReplayRawCustomPayload.TYPE, ReplayRawCustomPayload.STREAM_CODEC,
                (payload, context) -> ReplayClientSideEffects.handleRawCustomPayloadAsync(payload));
        // Only the time field is passed on; the rest of the payload is not read.
        registrar.playToClient(ReplaySetBorderLerpStartTime.TYPE, ReplaySetBorderLerpStartTime.STREAM_CODEC,
                (payload, context) -> ReplayClientSideEffects.setBorderLerpStartTime(payload.time()));
        // The export waits on the client thread for this one, so it is taken on the network thread.
        registrar.executesOn(HandlerThread.NETWORK).playToClient(FinishedServerTick.TYPE, StreamCodec.unit(FinishedServerTick.INSTANCE),
                (payload, context) -> {
                    // Read once into a local so a concurrent clear of EXPORT_JOB between the check
                    // and the call cannot leave a null reference. With no active export, the
                    // signal is simply dropped.
                    ExportJob exportJob = EXPORT_JOB;
                    if (exportJob != null) {
                        exportJob.onServerTickFinished();
                    }
                });
        // Replayed voice, played unless its speaker is muted or hidden in the editor.
        registrar.playToClient(ReplayVoiceChatSound.TYPE, ReplayVoiceChatSound.STREAM_CODEC, (payload, context) -> {
            // Decided against the editor state current when the packet arrives. A mute or hide
            // made in the editor therefore applies to packets that come after it.
            if (ReplayVoiceChatPolicy.shouldPlayVoice(payload.source(), EditorStateManager.getCurrent(), true)) {
                PlasmoVoicePlayback.play(payload);
            }
        });
    }

    /**
     * The replay flag is refreshed first because tickRecording and tickExportQueue read it later
     * in the same tick. The steps run in this order on every tick.
     */
    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        updateIsInReplay();
        tickReplayBackend();
        EditorStateManager.tick();
        ActorPossessionClientHook.driveIfPossessing();
        ActorPossessionClientHook.sampleIfRecording();
        ActorPoseCaptureClientHook.tick();
        tickRecording(minecraft);
        RecordingAutomationBinding.tick(minecraft);
        SnapshotModdedState.tickAll();
        tickKeyMappings(minecraft);
        tickExportQueue();
        // Title-screen work is polled on each tick while that screen is shown. onTitleScreen
        // latches its one-time part itself.
        if (minecraft.screen instanceof TitleScreen) {
            onTitleScreen(minecraft);
        }
        tickUpdateToast(minecraft);
        // Copied to a local because the field is a plain static. It stays null when no smoke test
        // was configured from the environment.
        FlashReplayRuntimeSmoke smoke = runtimeSmoke;
        if (smoke != null) {
            smoke.tick(minecraft, FlashReplay::createConfigScreen, LOGGER);
        }
    }

    /**
     * The title screen gets a button that opens the replay list, in the first free slot beside
     * its buttons; the pause screen gets the recording controls.
     */
    private static void onScreenInit(ScreenEvent.Init.Post event) {
        // Only visible widgets are counted as occupied space when placing the new buttons.
        Screen screen = event.getScreen();
        List<AbstractWidget> widgets = new ArrayList<>();
        for (GuiEventListener listener : event.getListenersList()) {
            if (listener instanceof AbstractWidget widget && widget.visible) {
                widgets.add(widget);
            }
        }
        if (screen instanceof TitleScreen) {
            List<TitleScreenReplayButtonLayout.Rect> boxes = widgets.stream()
                    .map(widget -> new TitleScreenReplayButtonLayout.Rect(widget.getX(), widget.getY(), widget.getWidth(), widget.getHeight()))
                    .toList();
            // chooseSlot is given no extra reserved boxes. When it finds no free slot, no replay
            // button is added at all.
            TitleScreenReplayButtonLayout.chooseSlot(List.of(), boxes, screen.width, screen.height).ifPresent(slot ->
                    event.addListener(new FlashReplayButton(slot.x(), slot.y(), slot.width(), slot.height(),
                            FlashReplayTextComponents.FLASH_REPLAY,
                            button -> Minecraft.getInstance().setScreen(new SelectReplayScreen(screen))
                    ).withFlashReplayTooltip()));
        } else if (screen instanceof PauseScreen) {
            addRecordingControls(event, screen, widgets);
        }
    }

    /**
     * Start while not recording; save and pause or resume while recording. Placed in a column
     * beside the pause menu on the side the config names.
     */
    private static void addRecordingControls(ScreenEvent.Init.Post event, Screen screen, List<AbstractWidget> widgets) {
        // Nothing is added when the controls are hidden, while a replay is playing, or when no
        // level is loaded.
        RecordingControlsLocation location = getConfig().recordingControls.recordingControlsLocation;
        if (location == RecordingControlsLocation.HIDDEN || isInReplay() || Minecraft.getInstance().level == null) {
            return;
        }
        Recorder recorder = RECORDER;
        List<Component> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        // Labels and actions are parallel lists, so index i of each belongs to the same button.
        // There is one button (start) when idle and two (save, then pause or resume) while
        // recording.
        if (recorder == null) {
            labels.add(Component.translatable("flashreplay.start_recording"));
            actions.add(FlashReplay::startRecordingReplay);
        } else {
            labels.add(FlashReplayTextComponents.SAVE_REPLAY);
            actions.add(FlashReplay::finishRecordingReplay);
            labels.add(Component.translatable(recorder.isPaused() ? "flashreplay.resume_recording" : "flashreplay.pause_recording"));
            // The toggle acts on the recorder captured when the screen was built and reads its
            // pause state at click time. Clicking therefore flips whatever state it has then.
            actions.add(() -> setRecordingPaused(!recorder.isPaused()));
        }
        List<PauseRecordingControlsLayout.WidgetBox> boxes = widgets.stream()
                .map(widget -> new PauseRecordingControlsLayout.WidgetBox(widget.getX(), widget.getRight(), widget.getY()))
                .toList();
        // The boolean asks for the right-hand side for every location except LEFT. The placement
        // gives one x for the column and one y per label.
        PauseRecordingControlsLayout.Placement placement = PauseRecordingControlsLayout.compute(
                boxes, location != RecordingControlsLocation.LEFT, screen.width, screen.height, labels.size());
        for (int i = 0; i < labels.size(); i++) {
            Runnable action = actions.get(i);
            // Every control is a 20 by 20 button. After its action runs, it closes the pause
            // screen, returning the player to the game.
            event.addListener(new FlashReplayButton(placement.x(), placement.ys().get(i), 20, 20, labels.get(i), button -> {
                action.run();
                Minecraft.getInstance().setScreen(null);
            }).withFlashReplayTooltip());
        }
    }

    /**
     * Order matters here. The recording is detached and finished synchronously, then the export
     * queue is flushed and editor state saved. Only after that is the clean exit marked and the
     * config saved.
     */
    private static void onGameShuttingDown(GameShuttingDownEvent event) {
        Recorder recorder;
        synchronized (RECORDER_LOCK) {
            recorder = RECORDER;
            RECORDER = null;
        }
        // Finished here rather than on a worker, so the archive is written before the game exits.
        if (recorder != null && recorder.finish() == null) {
            // A null archive from finish means it failed. The folder stays on disk so the next
            // title screen can find it as unfinished.
            LOGGER.error("[Flash Replay] Recording in {} could not be saved; it is kept for recovery", recorder.recordFolder());
        }
        ExportJobQueue.flushPersistence();
        // Saved before the clean-exit mark, which discards the autosaves at the next launch.
        EditorStateManager.saveIfNeeded();
        EditorAutosaveManager autosave = EditorAutosaveManager.getInstance();
        if (autosave != null) {
            autosave.onCleanExit();
        }
        // Reads the field rather than calling getConfig, so shutdown never forces a first load
        // just to save it.
        FlashReplayConfigV1 loaded = config;
        if (loaded != null) {
            loaded.saveToDefaultFolder();
        }
    }

    // ------------------------------------------------------------------------------------------
    // Config and folders
    // ------------------------------------------------------------------------------------------

    /**
     * Loads the config on first use; null only if it could not be loaded, and then the next call
     * tries again.
     */
    public static FlashReplayConfigV1 getConfig() {
        // The store callback migrates legacy opened-window lists before setting the field, so
        // later reads of the cached config see the migrated list.
        return FlashReplayConfigService.getOrLoadConfig(
                CONFIG_LOCK,
                () -> config,
                loaded -> {
                    // Layouts saved before the Capture Hub open it in place of the capture windows it replaced.
                    CaptureHubWindow.migrateLegacyOpenedWindows(loaded.internal.openedWindows);
                    config = loaded;
                },
                FlashReplay::getConfigDirectory,
                FlashReplayConfigV1::loadFromFolder
        );
    }

    /**
     * Uses the same lock as the config. The folder comes from FMLPaths.CONFIGDIR, and a failure to
     * create it goes to the error callback, which logs it.
     */
    public static Path getConfigDirectory() {
        return FlashReplayConfigService.getOrCreateConfigDirectory(
                CONFIG_LOCK,
                () -> configDirectory,
                directory -> configDirectory = directory,
                () -> FMLPaths.CONFIGDIR.get(),
                Files::createDirectories,
                e -> LOGGER.error("Unable to create the Flash Replay config folder", e)
        );
    }

    /**
     * Goes through getConfig, so the config is loaded first if it has not been already.
     */
    public static void setStudioMode(StudioMode studioMode) {
        FlashReplayConfigService.setStudioMode(getConfig(), studioMode);
    }

    private static Path gameDirectory() {
        return FMLPaths.GAMEDIR.get();
    }

    /**
     * Derived from the game directory on every call; nothing is cached here.
     */
    public static Path getPublicDataDirectory() {
        return FlashReplayDataDirectories.publicDataDirectory(gameDirectory());
    }

    /**
     * The same folder as getPublicDataDirectory.
     */
    public static Path getDataDirectory() {
        return getPublicDataDirectory();
    }

    public static Path getReplayFolder() {
        return FlashReplayDataDirectories.replayFolder(getPublicDataDirectory());
    }

    /**
     * The plural forms are derived from the game directory rather than the public data folder.
     * Editor-state cleanup at setup is handed these lists.
     */
    public static List<Path> getReplayFolders() {
        return FlashReplayDataDirectories.replayFolders(gameDirectory());
    }

    public static List<Path> getEditorStateDirectories() {
        return FlashReplayDataDirectories.editorStatesFolders(gameDirectory());
    }

    public static Identifier createPublicResourceLocation(String value) {
        return FlashReplayResourceLocations.createPublicResourceLocation(value);
    }

    // ------------------------------------------------------------------------------------------
    // Config screen
    // ------------------------------------------------------------------------------------------

    private static Screen createConfigScreen(Screen parent) {
        // The config screen is the ImGui preferences host, opened over the given parent. Both the
        // mod list's config button and openConfigScreen use it.
        return ImGuiPreferencesSurface.createHostScreen(parent);
    }

    public static void openConfigScreen(Screen parent) {
        Minecraft.getInstance().setScreen(createConfigScreen(parent));
    }

    // ------------------------------------------------------------------------------------------
    // Replay playback
    // ------------------------------------------------------------------------------------------

    @Nullable
    public static ReplayServer getReplayServer() {
        // Null when there is no client instance or the integrated server is not a ReplayServer.
        // The rest of this class uses this to tell replay from normal play.
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft != null && minecraft.getSingleplayerServer() instanceof ReplayServer replayServer ? replayServer : null;
    }

    public static boolean isInReplay() {
        return isInReplay;
    }

    /**
     * The player the camera spectates during a replay, or null outside a replay or on the local
     * player.
     */
    public static @Nullable AbstractClientPlayer getSpectatedPlayer() {
        Minecraft minecraft = Minecraft.getInstance();
        // Requires the cached replay flag and a camera entity that is a client player. That player
        // must also not be the local player itself.
        return isInReplay && minecraft.getCameraEntity() instanceof AbstractClientPlayer player && player != minecraft.player ? player : null;
    }

    /**
     * Called at the start of each client tick and also public, so other code can refresh the flag
     * at once.
     */
    public static void updateIsInReplay() {
        isInReplay = getReplayServer() != null;
    }

    /**
     * Opens the replay file as a world served by the replay server. Only one open runs at a time;
     * a file that needs repair is refused with a message.
     */
    public static void openReplayWorld(Path path) {
        // tryBeginOpening sets openingReplay under OPEN_LOCK. A second call while one is running
        // gets false and is only logged. The finally block clears the flag on every outcome,
        // including failure.
        if (!ReplayOpenFlow.tryBeginOpening(OPEN_LOCK, () -> openingReplay, opening -> openingReplay = opening)) {
            LOGGER.warn("Already opening a replay; ignoring {}", path);
            return;
        }
        try {
            // The file's health is classified first. A health result that blocks opening is shown
            // as a toast built from it; otherwise startReplayServer runs with the same path.
            ReplayOpenFlow.runWithOpenPreflight(
                    path,
                    ReplayHealthClassifier::classify,
                    health -> showToast(FlashReplaySystemToasts.RECORDING_TOAST,
                            FlashReplayTextComponents.UNABLE_TO_EDIT_REPLAY,
                            ReplayOpenFlow.createCannotOpenMessage(health)),
                    () -> startReplayServer(path)
            );
        } catch (Exception e) {
            // Any exception, from preflight or server start, becomes a toast with its message.
            // String.valueOf turns a null message into the text "null" instead of failing.
            LOGGER.error("Unable to open replay {}", path, e);
            showToast(FlashReplaySystemToasts.RECORDING_TOAST,
                    FlashReplayTextComponents.UNABLE_TO_EDIT_REPLAY,
                    Component.literal(String.valueOf(e.getMessage())));
        } finally {
            ReplayOpenFlow.finishOpening(OPEN_LOCK, opening -> openingReplay = opening);
        }
    }

    /**
     * The client leaves any current world first. A fresh workspace is then prepared under the temp
     * folder, named by a random UUID, and deleteRecursively is passed for clearing it.
     */
    private static void startReplayServer(Path path) throws Exception {
        Minecraft minecraft = Minecraft.getInstance();
        if (ReplayOpenFlow.shouldDisconnectClientBeforeReplayOpen(minecraft.level != null)) {
            minecraft.disconnectFromWorld(Component.translatable("flashreplay.flash_replay"));
        }
        Path tempRoot = FlashReplayDataDirectories.tempFolder(getPublicDataDirectory());
        ReplayOpenFlow.ReplayServerWorkspace workspace = ReplayOpenFlow.prepareReplayServerWorkspace(
                UUID.randomUUID(),
                sessionId -> tempRoot.resolve(sessionId.toString()),
                DurableFiles::deleteRecursively
        );
        // The level storage, pack repository and world stem are all built from that workspace.
        // They are handed to the Minecraft extension that starts the replay server.
        LevelStorageSource.LevelStorageAccess levelAccess = LevelStorageSource.createDefault(workspace.savesPath())
                .createAccess(workspace.levelId());
        PackRepository packRepository = ServerPacksSource.createPackRepository(levelAccess);
        WorldStem worldStem = ReplayOpenFlow.loadReplayWorldStem(packRepository);
        // Set before the server starts. tickReplayBackend waits for the server and its metadata,
        // and finds this path when it binds the cinematic project.
        openedReplayPath = path;
        ((MinecraftExt) minecraft).flashReplay$startReplayServer(levelAccess, packRepository, worldStem,
                new MinecraftExt.StartReplayServerInfo(workspace.replayUuid(), path));

        // The absolute path is added to the recent replays list, capped at MAX_RECENT_REPLAYS, and
        // the config is saved with a delay rather than at once.
        FlashReplayConfigV1 loaded = getConfig();
        ReplayOpenFlow.rememberRecentReplay(loaded.internal.recentReplays, path.toAbsolutePath().toString(),
                FlashReplayConfigV1.MAX_RECENT_REPLAYS, loaded::delayedSaveToDefaultFolder);
    }

    /**
     * Binds the cinematic project of the replay once its server is up, and drops it when the
     * replay closes.
     */
    private static void tickReplayBackend() {
        // Runs every tick but only acts when the server differs from the one last bound. For
        // example, after a replay closes, the server is null, so editor state is reset and voice
        // playback cleaned up once; the next tick sees null equal to null and returns.
        ReplayServer replayServer = getReplayServer();
        if (replayServer == backendInstalledFor) {
            return;
        }
        if (replayServer == null) {
            backendInstalledFor = null;
            EditorStateManager.reset();
            PlasmoVoicePlayback.cleanUp();
            return;
        }
        Path replayPath = openedReplayPath;
        // Returning here leaves backendInstalledFor unset, so binding is retried on each following
        // tick until the metadata and the path are both present.
        if (replayServer.getMetadata() == null || replayPath == null) {
            return;
        }
        backendInstalledFor = replayServer;
        // The installer is given a factory that opens the cinematic editor on the replay's
        // metadata and path, with a project store and index rooted at the public data folder.
        EditorBackendInstaller.installOrFallBackToInMemory(() -> {
            CinematicProjectStore projectStore = new CinematicProjectStore(getPublicDataDirectory());
            return CinematicRuntimeEditor.open(projectStore, new CinematicProjectIndexStore(projectStore),
                    replayServer.getMetadata(), replayPath, null);
        }, LOGGER);
    }

    // ------------------------------------------------------------------------------------------
    // Recording
    // ------------------------------------------------------------------------------------------

    public static void startRecordingReplay() {
        // The check and the install share one lock, so two concurrent starts cannot both create a
        // recorder. No recording starts while a replay is playing.
        synchronized (RECORDER_LOCK) {
            if (RECORDER != null || isInReplay()) {
                return;
            }
            // Remembered even if the start then fails, so tickRecording will not try an automatic
            // start again on this same connection.
            autoStartConnection = Minecraft.getInstance().getConnection();
            try {
                RECORDER = Recorder.startForCurrentClient(gameDirectory());
                LOGGER.info("[Flash Replay] Recording started in {}", RECORDER.recordFolder());
                showToast(FlashReplaySystemToasts.RECORDING_TOAST, FlashReplayTextComponents.FLASH_REPLAY,
                        Component.translatable("flashreplay.toast.recording_started"));
            } catch (IOException | RuntimeException e) {
                // A failure leaves RECORDER null and shows the error-saving toast instead of the
                // started toast.
                LOGGER.error("Unable to start recording", e);
                showToast(FlashReplaySystemToasts.RECORDING_TOAST, FlashReplayTextComponents.FLASH_REPLAY,
                        FlashReplayTextComponents.ERROR_SAVING_REPLAY);
            }
        }
    }

    /**
     * Seals the recording and writes the replay archive on a background thread; the recorder is
     * cleared at once so a new recording may start.
     */
    public static void finishRecordingReplay() {
        // Detaching under the lock means only one caller gets the recorder. Later or concurrent
        // calls see null and return, so a recording is never finished twice from here.
        Recorder recorder;
        synchronized (RECORDER_LOCK) {
            recorder = RECORDER;
            RECORDER = null;
        }
        if (recorder == null) {
            return;
        }
        // finish runs on a virtual thread. Both outcome toasts are posted back to the client
        // thread through Minecraft.execute.
        FlashReplayThreads.startVirtual("flashreplay-finish-recording", () -> {
            Path archive = recorder.finish();
            if (archive == null) {
                LOGGER.error("[Flash Replay] Recording in {} could not be saved; it is kept for recovery", recorder.recordFolder());
                Minecraft.getInstance().execute(() -> showToast(FlashReplaySystemToasts.RECORDING_TOAST,
                        FlashReplayTextComponents.FLASH_REPLAY, FlashReplayTextComponents.ERROR_SAVING_REPLAY));
            } else {
                LOGGER.info("[Flash Replay] Recording saved to {}", archive);
                Minecraft.getInstance().execute(() -> showToast(FlashReplaySystemToasts.RECORDING_TOAST,
                        FlashReplayTextComponents.FLASH_REPLAY,
                        Component.translatable("flashreplay.toast.recording_saved", archive.getFileName().toString())));
            }
        });
    }

    /**
     * Carries out the recording setting for leaving a world, before the client disconnects:
     * the recording is finished or discarded, and a vanilla integrated server it records is halted
     * first.
     */
    public static void onWorldDisconnect(boolean transferring) {
        // The plan is built from the leave reason, whether a recording is active, the configured
        // disconnect choice, and the integrated server's kind and running state. This method only
        // carries it out.
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        MinecraftReplayDisconnectBridge.DisconnectPlan plan = MinecraftReplayDisconnectBridge.plan(transferring,
                RECORDER != null, getConfig().recordingControls.onDisconnect, server != null,
                server != null && !(server instanceof ReplayServer), server != null && !server.isRunning());
        if (plan.haltIntegratedServer()) {
            server.halt(false);
        }
        if (plan.finishRecording()) {
            finishRecordingReplay();
        } else if (plan.cancelRecording()) {
            // Cancelling detaches the recorder the same way finishing does, then discards its data
            // on a virtual thread instead of archiving it.
            Recorder recorder;
            synchronized (RECORDER_LOCK) {
                recorder = RECORDER;
                RECORDER = null;
            }
            if (recorder != null) {
                FlashReplayThreads.startVirtual("flashreplay-discard-recording", recorder::discard);
            }
        }
    }

    /**
     * Does nothing when no recording is active.
     */
    private static void setRecordingPaused(boolean paused) {
        Recorder recorder = RECORDER;
        if (recorder != null) {
            recorder.setPaused(paused);
        }
    }

    /**
     * Saves the last seconds of the active recording as a clip into the replays folder and the
     * clip catalog.
     */
    public static void saveLastRecordingReplay(int seconds) {
        saveCaptureClip(seconds, CaptureClipRecord.ClipType.SAVE_LAST);
    }

    /**
     * Progress messages go to chat and are dropped when the GUI does not exist yet.
     */
    private static void saveCaptureClip(int seconds, CaptureClipRecord.ClipType clipType) {
        Minecraft minecraft = Minecraft.getInstance();
        saveCaptureClip(seconds, clipType, message -> {
            if (minecraft.gui != null) {
                minecraft.gui.getChat().addMessage(message);
            }
        });
    }

    /**
     * The clip save of the capture keys, telling its progress to messages.
     */
    static void saveCaptureClip(int seconds, CaptureClipRecord.ClipType clipType, CaptureClipSaveCoordinator.ChatSink messages) {
        // RECORDER is read once, and that same recorder is captured by the save lambda. A
        // recording finished meanwhile is still the one the clip is cut from.
        Recorder recorder = RECORDER;
        Minecraft minecraft = Minecraft.getInstance();
        Path dataRoot = getPublicDataDirectory();
        // The boolean tells the coordinator whether a recording is active. The save function picks
        // the highlight or the save-last path by clip type, and the client executor is passed as
        // minecraft::execute.
        CaptureClipSaveCoordinator.saveCaptureClip(
                recorder != null,
                new CaptureClipSaveCoordinator.Request(seconds, clipType, null),
                new CaptureClipSaveCoordinator.Environment(
                        getReplayFolder(),
                        FlashReplayDataDirectories.captureCatalogFile(dataRoot),
                        dataRoot,
                        CLIP_LIMITER,
                        System::currentTimeMillis,
                        CaptureClipSaveCoordinator.defaultOutputFilePlanner(LocalDateTime::now),
                        messages,
                        minecraft::execute,
                        LOGGER,
                        (outputFile, name, type, durationTicks, triggerAction) -> type == CaptureClipRecord.ClipType.HIGHLIGHT
                                ? SaveLastService.saveHighlightFromActiveRecording(recorder, outputFile, name, durationTicks)
                                : SaveLastService.saveLastFromActiveRecording(recorder, outputFile, name, durationTicks),
                        action -> {
                        },
                        CaptureClipSaveCoordinator::recordCaptureClip
                )
        );
    }

    /**
     * Feeds the recorder each tick, starts a recording on join when automatic start is on, and
     * finishes it when the connection is gone.
     */
    private static void tickRecording(Minecraft minecraft) {
        // There are three cases. Recording with a connection ticks the recorder, and recording
        // without one finishes it. Not recording clears the remembered connection on disconnect,
        // or may start automatically.
        Recorder recorder = RECORDER;
        Object connection = minecraft.getConnection();
        if (recorder != null) {
            if (connection == null) {
                finishRecordingReplay();
                return;
            }
            recorder.tick();
            return;
        }
        if (connection == null) {
            autoStartConnection = null;
            return;
        }
        FlashReplayConfigV1 loaded = getConfig();
        // Automatic start needs the option on, a connection other than the one last started for,
        // no replay, and a level and a player. For example, after a recording on connection A is
        // saved by the button, A still equals autoStartConnection, so nothing restarts until a
        // reconnect brings a new connection.
        if (loaded != null && loaded.recordingControls.automaticallyStart && connection != autoStartConnection
                && !isInReplay() && minecraft.level != null && minecraft.player != null) {
            startRecordingReplay();
        }
    }

    /**
     * Returns until key mapping registration has run and stored the capture keys.
     */
    private static void tickKeyMappings(Minecraft minecraft) {
        if (saveLast60Key == null) {
            return;
        }
        List<Integer> markerSlots = FlashReplayKeybindings.consumeClickedMarkerSlots(
                markerKeys.stream().map(key -> (java.util.function.BooleanSupplier) key::consumeClick)
                        .toArray(java.util.function.BooleanSupplier[]::new));
        // One marker is added for each clicked marker slot; the slot number itself does not change
        // the marker.
        for (int i = 0; i < markerSlots.size(); i++) {
            addMarkerFromKey(minecraft);
        }
        for (FlashReplayKeybindings.CaptureAction action : FlashReplayKeybindings.consumeClickedCaptureActions(
                saveLast60Key::consumeClick, highlight30Key::consumeClick)) {
            switch (action) {
                case SAVE_LAST_60 -> saveLastRecordingReplay(SAVE_LAST_SECONDS);
                case HIGHLIGHT_30 -> saveCaptureClip(HIGHLIGHT_SECONDS, CaptureClipRecord.ClipType.HIGHLIGHT);
            }
        }
    }

    /**
     * Markers need an active recording, a player and a level. Each marker stores the configured
     * colour, the player's position and the dimension id.
     */
    private static void addMarkerFromKey(Minecraft minecraft) {
        Recorder recorder = RECORDER;
        LocalPlayer player = minecraft.player;
        if (recorder == null || player == null || minecraft.level == null) {
            return;
        }
        FlashReplayConfigV1 loaded = getConfig();
        int colour = FlashReplayKeybindings.resolveMarkerColour(loaded.recordingControls.markerColour,
                loaded.recordingControls.customMarkerColour);
        recorder.addMarker(new ReplayMarker(colour, new ReplayMarker.MarkerPosition(
                player.position().toVector3f(),
                minecraft.level.dimension().identifier().toString()), null));
    }

    // ------------------------------------------------------------------------------------------
    // Exporting
    // ------------------------------------------------------------------------------------------

    public static boolean hasExportJob() {
        // Asks ExportLifecycle about the current job, while isExporting below only checks the
        // field for null.
        return ExportLifecycle.hasActive(() -> EXPORT_JOB);
    }

    public static boolean isExporting() {
        return EXPORT_JOB != null;
    }

    /**
     * Starts the export unless another one is active; returns the new job, or null.
     */
    @Nullable
    public static ExportJob startExportJobIfIdle(ExportSettings settings) {
        // The check and the install both happen under EXPORT_LOCK. The job is constructed only
        // when no job is active.
        return ExportLifecycle.installIfIdle(EXPORT_LOCK, () -> EXPORT_JOB, job -> EXPORT_JOB = job, () -> new ExportJob(settings));
    }

    /**
     * Called by the job when it has finished, failed or been cancelled. A stale job cannot clear
     * the one that replaced it.
     */
    public static boolean finishExportJob(ExportJob job) {
        return ExportLifecycle.clearIfActive(EXPORT_LOCK, () -> EXPORT_JOB, current -> EXPORT_JOB = current, job);
    }

    private static void tickExportQueue() {
        // Queued exports start only inside a replay. The lifecycle is handed the draining state,
        // the dequeue and job constructor, and stopDraining, all under EXPORT_LOCK.
        if (!isInReplay()) {
            return;
        }
        ExportJob started = ExportLifecycle.installDequeuedIfIdle(
                EXPORT_LOCK,
                ExportJobQueue.isDraining(),
                () -> EXPORT_JOB,
                ExportJobQueue::dequeueFirst,
                ExportJob::new,
                job -> EXPORT_JOB = job,
                ExportJobQueue::stopDraining
        );
        if (started != null) {
            LOGGER.info("[Flash Replay] Started queued export {}", started.getSettings().output());
        }
    }

    // ------------------------------------------------------------------------------------------
    // Start-up prompts and toasts
    // ------------------------------------------------------------------------------------------

    private static void onTitleScreen(Minecraft minecraft) {
        // The FFmpeg prompt is offered on every title-screen tick; the rest of this method runs
        // once.
        FfmpegDependencyPrompt.maybeShowFirstLaunch(getConfig());
        if (titleScreenTasksDone) {
            return;
        }
        // Latched before the scan, so a scan that fails is not retried on every tick.
        titleScreenTasksDone = true;
        List<Path> recoverable;
        try {
            recoverable = StartupCleanupTasks.findRecoverableRecordingFolders(getReplayFolder());
        } catch (IOException e) {
            LOGGER.warn("Unable to look for unfinished recordings", e);
            return;
        }
        // When shouldDeleteStaleRecordingFolders agrees, the temp folders are deleted and no
        // screen opens. Otherwise the user decides what happens to the unfinished folders.
        if (StartupCleanupTasks.shouldDeleteStaleRecordingFolders(recoverable)) {
            for (Path tempFolder : FlashReplayDataDirectories.tempFolders(gameDirectory())) {
                try {
                    DurableFiles.deleteRecursively(tempFolder);
                } catch (IOException e) {
                    LOGGER.warn("Unable to delete stale folder {}", tempFolder, e);
                }
            }
            return;
        }
        minecraft.setScreen(new RecoverRecordingsScreen(
                minecraft.screen,
                Component.translatable("flashreplay.recover_recordings.title"),
                Component.translatable("flashreplay.recover_recordings.message", recoverable.size()),
                option -> handleRecovery(option, recoverable)
        ));
    }

    /**
     * SKIP leaves the folders on disk. DELETE and RECOVER each run on a background virtual thread
     * and handle folders one at a time, so one failure does not stop the others.
     */
    private static void handleRecovery(RecoverRecordingsScreen.RecoveryOption option, List<Path> folders) {
        switch (option) {
            case SKIP -> {
            }
            case DELETE -> backgroundExecutor().execute(() -> {
                for (Path folder : folders) {
                    try {
                        DurableFiles.deleteRecursively(folder);
                    } catch (IOException e) {
                        LOGGER.warn("Unable to delete unfinished recording {}", folder, e);
                    }
                }
            });
            case RECOVER -> backgroundExecutor().execute(() -> {
                Path replayFolder = getReplayFolder();
                for (Path folder : folders) {
                    try {
                        // Each unfinished folder is archived into the replay folder under the name
                        // recoveredName picks for it.
                        ReplayExporter.archiveRecording(folder, replayFolder, recoveredName(folder));
                        LOGGER.info("[Flash Replay] Recovered recording {}", folder);
                    } catch (IOException | RuntimeException e) {
                        LOGGER.error("Unable to recover recording {}", folder, e);
                    }
                }
            });
        }
    }

    /**
     * metadata.json is tried before metadata.json.old. A missing file, an unreadable file or a
     * blank name falls through to the next, and the folder's own name is the last resort.
     */
    private static String recoveredName(Path folder) {
        for (String metadataFile : List.of("metadata.json", "metadata.json.old")) {
            Path path = folder.resolve(metadataFile);
            if (Files.exists(path)) {
                try {
                    ReplayMetadata metadata = ReplayMetadata.read(path);
                    if (metadata.name != null && !metadata.name.isBlank()) {
                        return metadata.name;
                    }
                } catch (IOException | RuntimeException e) {
                    LOGGER.debug("Unreadable metadata {}", path, e);
                }
            }
        }
        return folder.getFileName().toString();
    }

    /**
     * Latches as soon as the checker reports an available update, even if the toast is then
     * skipped. A dismissed or unknown version is therefore checked only once.
     */
    private static void tickUpdateToast(Minecraft minecraft) {
        if (updateToastShown) {
            return;
        }
        FlashReplayUpdateChecker checker = FlashReplayUpdateChecker.get();
        if (checker == null || checker.state() != FlashReplayUpdateChecker.State.UPDATE_AVAILABLE) {
            return;
        }
        updateToastShown = true;
        if (checker.latestVersion() == null || checker.latestVersion().equals(FlashReplayExtrasConfig.dismissedUpdateVersion())) {
            return;
        }
        showToast(FlashReplaySystemToasts.UPDATE_TOAST, FlashReplayTextComponents.FLASH_REPLAY,
                Component.translatable("flashreplay.toast.update_available", checker.latestVersion()));
    }

    /**
     * Does nothing before the client and its toast manager exist. addOrUpdate updates an existing
     * toast with the same id instead of stacking a new one.
     */
    static void showToast(SystemToast.SystemToastId id, Component title, Component message) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.getToastManager() != null) {
            SystemToast.addOrUpdate(minecraft.getToastManager(), id, title, message);
        }
    }

    /**
     * Each task gets its own virtual thread named flashreplay-background. Nothing is queued or
     * pooled here.
     */
    private static Executor backgroundExecutor() {
        return task -> FlashReplayThreads.startVirtual("flashreplay-background", task);
    }
}
