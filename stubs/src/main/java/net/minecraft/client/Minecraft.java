// Stand-in for Minecraft's Minecraft client (host; not rebuilt): a plain singleton holding the client state FlashReplay reads;
// no window, world or renderer runs. The game directory comes from the system property flashreplay.gameDir (default: working directory).
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.pipeline.MainTarget;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.resources.model.AtlasManager;
import net.minecraft.client.resources.server.DownloadedPackSource;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.server.Services;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

import java.io.File;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options;
    public final Font font = new Font();
    public final GameRenderer gameRenderer;
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final Gui gui = new Gui();
    public RenderTarget mainRenderTarget;
    public ClientLevel level;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    public Screen screen;
    public HitResult hitResult;
    private final Window window = new Window(854, 480);
    private final Thread clientThread = Thread.currentThread();
    private final Queue<Runnable> pendingRunnables = new ConcurrentLinkedQueue<>();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final SoundManager soundManager = new SoundManager();
    private final DownloadedPackSource downloadedPackSource = new DownloadedPackSource();
    private final ToastManager toastManager = new ToastManager();
    private final TextureManager textureManager = new TextureManager();
    private final GameProfile gameProfile;
    private Overlay overlay;
    private Entity cameraEntity;
    private IntegratedServer singleplayerServer;
    private ClientPacketListener connection;
    private ServerData currentServer;
    private PackRepository resourcePackRepository;
    private ResourceManager resourceManager;
    private Services services;

    private Minecraft() {
        this.gameDirectory = new File(System.getProperty("flashreplay.gameDir", "."));
        this.options = new Options(this, this.gameDirectory);
        this.gameRenderer = new GameRenderer(this);
        this.mainRenderTarget = new MainTarget(this.window.getWidth(), this.window.getHeight());
        // A fixed offline profile; the game takes its profile from the signed-in user.
        this.gameProfile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes()), "Player");
    }

    public static synchronized Minecraft getInstance() {
        // Made lazily on first call here; the game sets the instance once in its constructor at
        // startup.
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    public Window getWindow() { return this.window; }
    public RenderTarget getMainRenderTarget() { return this.mainRenderTarget; }
    public RenderBuffers renderBuffers() { return this.renderBuffers; }
    /**
     * This and getAtlasManager return null here; the game returns its block renderer and atlas
     * manager.
     */
    public BlockRenderDispatcher getBlockRenderer() { return null; }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return this.entityRenderDispatcher; }
    public AtlasManager getAtlasManager() { return null; }
    public SoundManager getSoundManager() { return this.soundManager; }
    public ToastManager getToastManager() { return this.toastManager; }
    public TextureManager getTextureManager() { return this.textureManager; }
    public DownloadedPackSource getDownloadedPackSource() { return this.downloadedPackSource; }
    public GameProfile getGameProfile() { return this.gameProfile; }
    /**
     * The field is never assigned, so this is null here; the game sets its services at startup.
     */
    public Services services() { return this.services; }
    public WorldOpenFlows createWorldOpenFlows() { return new WorldOpenFlows(this); }

    public Entity getCameraEntity() { return this.cameraEntity; }
    public void setCameraEntity(Entity entity) { this.cameraEntity = entity; }

    public Overlay getOverlay() { return this.overlay; }
    public void setOverlay(Overlay overlay) { this.overlay = overlay; }

    public void setScreen(Screen screen) {
        // As the game does: the old screen hears removed() only when another screen replaces it.
        if (this.screen != null && screen != this.screen) {
            this.screen.removed();
        }
        // A null screen stays null here; with no level loaded the game opens the title screen
        // instead.
        this.screen = screen;
        if (screen != null) {
            screen.init(this, this.window.getGuiScaledWidth(), this.window.getGuiScaledHeight());
        }
    }

    public IntegratedServer getSingleplayerServer() { return this.singleplayerServer; }
    /** Stand-in only: lets the launcher or a test install the integrated server. */
    public void setSingleplayerServer(IntegratedServer server) { this.singleplayerServer = server; }
    public ClientPacketListener getConnection() { return this.connection; }
    /** Stand-in only: lets the launcher or a test install the connection. */
    public void setConnection(ClientPacketListener connection) { this.connection = connection; }
    public ServerData getCurrentServer() { return this.currentServer; }
    /**
     * This and getResourceManager are always null here, as neither field is set; the game fills
     * both at startup.
     */
    public PackRepository getResourcePackRepository() { return this.resourcePackRepository; }
    public ResourceManager getResourceManager() { return this.resourceManager; }

    /** True while a pausing screen is open over a singleplayer world. */
    public boolean isPaused() {
        return this.singleplayerServer != null && this.screen != null && this.screen.isPauseScreen();
    }

    /** Leaves the world: drops the level, player, connection and integrated server and shows the reason screen. */
    public void disconnectFromWorld(Component reason) {
        // Here the reason is unused and the integrated server is only dropped; the game stops that
        // server before leaving.
        this.level = null;
        this.player = null;
        this.gameMode = null;
        this.connection = null;
        this.singleplayerServer = null;
        this.cameraEntity = null;
        this.setScreen(null);
    }

    public boolean isSameThread() { return Thread.currentThread() == this.clientThread; }

    public void execute(Runnable task) {
        if (this.isSameThread()) {
            task.run();
        } else {
            this.pendingRunnables.add(task);
        }
    }

    public void tell(Runnable task) { this.pendingRunnables.add(task); }

    public CompletableFuture<Void> submit(Runnable task) {
        if (this.isSameThread()) {
            return CompletableFuture.runAsync(task, Runnable::run);
        }
        CompletableFuture<Void> future = new CompletableFuture<>();
        this.pendingRunnables.add(() -> {
            try {
                task.run();
                future.complete(null);
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        return future;
    }

    /** The client's tick length: the level's tick rate while it runs normally, never shorter than the default. */
    private float getTickTargetMillis(float defaultValue) {
        if (this.level != null) {
            net.minecraft.world.TickRateManager tickRateManager = this.level.tickRateManager();
            if (tickRateManager.runsNormally()) {
                return Math.max(defaultValue, tickRateManager.millisecondsPerTick());
            }
        }
        return defaultValue;
    }

    /** One frame of the run loop: a client tick, the frame render and the buffer swap. */
    private void runTick(boolean renderLevel) {
        // One tick per frame with a zero partial tick here; the game ticks as often as its timer
        // counts.
        this.tick();
        this.gameRenderer.render(DeltaTracker.ZERO, renderLevel);
        this.window.updateDisplay(null);
    }

    /** Shuts the client down; the stand-in holds nothing that needs closing. */
    public void close() {
    }

    /** One client tick: runs the tasks queued from other threads. */
    public void tick() {
        // Only queued tasks run here; the game's tick updates screens, level and input, and it
        // runs queued tasks in runTick.
        this.runAllTasks();
    }

    public void runAllTasks() {
        Runnable task;
        while ((task = this.pendingRunnables.poll()) != null) {
            task.run();
        }
    }
}
