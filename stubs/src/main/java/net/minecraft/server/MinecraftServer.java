// Stand-in for Minecraft's MinecraftServer (host; not rebuilt): task queue, levels, player list and tick count; its tick simulates nothing.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import net.minecraft.core.LayeredRegistryAccess;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.progress.LevelLoadListener;
import net.minecraft.server.notifications.NotificationManager;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.PlayerDataStorage;
import net.minecraft.world.level.storage.ServerLevelData;

import org.jetbrains.annotations.Nullable;

public abstract class MinecraftServer implements Executor {
    private final Thread serverThread;
    private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final NotificationManager notificationManager = new NotificationManager();
    private final ServerTickRateManager tickRateManager;
    private final LayeredRegistryAccess<RegistryLayer> registries;
    @Nullable
    protected final LevelStorageSource.LevelStorageAccess storageSource;
    /** The world's saved data, from the world stem (none on the plain path). */
    @Nullable
    public final ServerLevelData worldData;
    /** Player data files; none are kept by the stand-in host. */
    @Nullable
    protected PlayerDataStorage playerDataStorage;
    /** Nothing is stored by the stand-in host; world paths resolve under the working folder. */
    private final Path worldRoot = Path.of(".");
    private PlayerList playerList;
    private int tickCount;
    private volatile boolean running = true;
    private Difficulty difficulty = Difficulty.NORMAL;
    private boolean difficultyLocked;

    /** The plain path: a server on the calling thread with empty registries and no storage. */
    protected MinecraftServer() {
        this(Thread.currentThread(), null, null, null, Services.offline(), LevelLoadListener.NOOP);
    }

    /** Keeps what it is given; registries and world data come from the world stem. */
    protected MinecraftServer(Thread serverThread, @Nullable LevelStorageSource.LevelStorageAccess storageSource,
                              @Nullable PackRepository packRepository, @Nullable WorldStem worldStem, Services services,
                              LevelLoadListener levelLoadListener) {
        this.serverThread = serverThread;
        this.storageSource = storageSource;
        this.registries = worldStem != null ? worldStem.registries() : RegistryLayer.createRegistryAccess();
        this.worldData = worldStem != null ? worldStem.worldData() : null;
        this.tickRateManager = new ServerTickRateManager(this);
        if (worldData != null) {
            // Loading the world creates its levels; the stand-in has the overworld only.
            addLevel(new ServerLevel(this, worldData, Level.OVERWORLD));
        }
    }

    // Threads and tasks.

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Runs the task now on the server thread, else queues it for the next runAllTasks. */
    @Override
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            pendingTasks.add(task);
        }
    }

    /** Always queues the task. */
    public void tell(Runnable task) {
        pendingTasks.add(task);
    }

    public boolean pollTask() {
        Runnable task = pendingTasks.poll();
        if (task == null) {
            return false;
        }
        task.run();
        return true;
    }

    /** Called by the server loop between ticks; nothing waits here. */
    public void waitForTasks() {
        Thread.yield();
    }

    public void runAllTasks() {
        while (pollTask()) {
        }
    }

    // Ticking: the count advances; no world is simulated.

    public void tickServer(BooleanSupplier hasTimeLeft) {
        tickCount++;
        tickChildren(hasTimeLeft);
    }

    protected void tickChildren(BooleanSupplier hasTimeLeft) {
    }

    public int getTickCount() {
        return tickCount;
    }

    public ServerTickRateManager tickRateManager() {
        return tickRateManager;
    }

    public boolean isRunning() {
        return running;
    }

    public void halt(boolean waitForServer) {
        running = false;
    }

    public void stopServer() {
        running = false;
    }

    public boolean isPaused() {
        return false;
    }

    // Levels, players, registries.

    /** Adds a level, keyed by its dimension (what creating the levels does in the game). */
    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public void setPlayerList(PlayerList playerList) {
        this.playerList = playerList;
    }

    public LayeredRegistryAccess<RegistryLayer> registries() {
        return registries;
    }

    public RegistryAccess.Frozen registryAccess() {
        return registries.compositeAccess();
    }

    public NotificationManager notificationManager() {
        return notificationManager;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldRoot.resolve(resource.getId()).normalize();
    }

    public void setDifficulty(Difficulty difficulty, boolean forced) {
        if (forced || !difficultyLocked) {
            this.difficulty = difficulty;
        }
    }

    public void setDifficultyLocked(boolean locked) {
        this.difficultyLocked = locked;
    }
}
