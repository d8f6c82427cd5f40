/*
 * Provides the static steps for opening a replay, and a caller strings them together: guard
 * against a second concurrent open, check the file's health, record it in the recent list, then
 * prepare a temporary server folder and load a throwaway world for playback. The world load is
 * split into builders that each read the same fixed ReplayWorldLoadPlan, so settings, options and
 * pack config always agree. The game rules, data configuration, level settings and world options
 * are built first, then handed to the world loader. The nested interfaces let callers supply the
 * folder, cleanup, loading and open actions.
 */
package com.mivefen.flashreplay;

import com.mivefen.flashreplay.compat.CompatReplayCaches;
import com.mivefen.flashreplay.playback.EmptyLevelSource;
import com.mivefen.flashreplay.record.ReplayHealthReport;
import com.mojang.serialization.Lifecycle;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.WorldLoader;
import net.minecraft.server.WorldStem;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.util.Util;
import net.minecraft.world.Difficulty;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.level.DataPackConfig;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.PrimaryLevelData;

final class ReplayOpenFlow {
    private ReplayOpenFlow() {
    }

    /**
     * Test-and-set of the opening flag under one lock, so two threads cannot both see false and
     * start opening. The flag is not cleared here: after a true result the caller must call
     * finishOpening with the same lock.
     */
    static boolean tryBeginOpening(Object lock, BooleanSupplier currentlyOpening, Consumer<Boolean> writeOpening) {
        synchronized (lock) {
            if (currentlyOpening.getAsBoolean()) {
                return false;
            }
            writeOpening.accept(true);
            return true;
        }
    }

    /**
     * Uses the same lock as tryBeginOpening so the reset cannot interleave with another caller's
     * check.
     */
    static void finishOpening(Object lock, Consumer<Boolean> writeOpening) {
        synchronized (lock) {
            writeOpening.accept(false);
        }
    }

    /**
     * The file is classified before any opening work, and open runs only when its state needs no
     * repair. Otherwise reject gets the report and the method returns false. Exceptions thrown by
     * open propagate to the caller.
     */
    static boolean runWithOpenPreflight(
            Path file,
            Function<Path, ReplayHealthReport> classifier,
            Consumer<ReplayHealthReport> reject,
            ReplayOpenAction open
    ) throws Exception {
        ReplayHealthReport health = classifier.apply(file);
        if (!health.state().canOpenWithoutRepair()) {
            reject.accept(health);
            return false;
        }
        open.run();
        return true;
    }

    /**
     * Returns its argument: a client that is in a world is always disconnected first, otherwise
     * nothing is done.
     */
    static boolean shouldDisconnectClientBeforeReplayOpen(boolean currentlyInWorld) {
        return currentlyInWorld;
    }

    /**
     * Appends only the first listed problem; with no problems the message ends after the state
     * label.
     */
    static Component createCannotOpenMessage(ReplayHealthReport health) {
        return Component.literal(
                "Replay cannot be opened: %s%s".formatted(
                        health.state().userFacingLabel(),
                        health.problems().isEmpty() ? "" : " - " + health.problems().getFirst()
                )
        );
    }

    /**
     * Moves the path to the front and trims the list to maxEntries. Example: [a, b, c], path b,
     * max 2 gives [a, c], then [b, a, c], then [b, a]. remove(Object) drops only the first earlier
     * copy. A max of zero or less empties the list. The config is saved in every case.
     */
    static void rememberRecentReplay(List<String> recentReplays, String replayPath, int maxEntries, Runnable saveConfig) {
        recentReplays.remove(replayPath);
        if (maxEntries > 0) {
            recentReplays.add(0, replayPath);
            while (recentReplays.size() > maxEntries) {
                recentReplays.remove(recentReplays.size() - 1);
            }
        } else {
            recentReplays.clear();
        }
        saveConfig.run();
    }

    static ReplayServerWorkspace prepareReplayServerWorkspace(
            UUID sessionId,
            TempFolderFactory tmpFolderFactory,
            DirectoryCleaner directoryCleaner
    ) throws IOException {
        // Compat caches are cleared before the new workspace exists, so nothing from an earlier
        // session carries over.
        CompatReplayCaches.clearAll();
        Path tmpPath = tmpFolderFactory.create(sessionId);
        // The freshly created folder goes straight to the cleaner, so a leftover folder for the
        // same session id is not reused as is.
        directoryCleaner.delete(tmpPath);
        return new ReplayServerWorkspace(
                sessionId,
                tmpPath,
                tmpPath.resolve("saves"),
                tmpPath.resolve("backups"),
                "replay"
        );
    }

    /**
     * Names the same eleven rules and values that createReplayGameRules sets, keyed by rule id
     * instead of GameRules constants.
     */
    static Map<String, Object> replayGameRuleOverrides() {
        return Map.ofEntries(
                Map.entry("spawn_mobs", false),
                Map.entry("entity_drops", false),
                Map.entry("show_advancement_messages", false),
                Map.entry("raids", false),
                Map.entry("spawn_patrols", false),
                Map.entry("spawn_wardens", false),
                Map.entry("spawn_wandering_traders", false),
                Map.entry("spread_vines", false),
                Map.entry("fire_spread_radius_around_player", 0),
                Map.entry("advance_weather", false),
                Map.entry("random_tick_speed", 0)
        );
    }

    /**
     * Turns off mob and patrol spawning, drops, vine and fire spread, weather and random ticks,
     * which would otherwise change the world during playback.
     */
    static GameRules createReplayGameRules() {
        GameRules gameRules = new GameRules(FeatureFlags.DEFAULT_FLAGS);
        gameRules.set(GameRules.SPAWN_MOBS, false, null);
        gameRules.set(GameRules.ENTITY_DROPS, false, null);
        gameRules.set(GameRules.SHOW_ADVANCEMENT_MESSAGES, false, null);
        gameRules.set(GameRules.RAIDS, false, null);
        gameRules.set(GameRules.SPAWN_PATROLS, false, null);
        gameRules.set(GameRules.SPAWN_WARDENS, false, null);
        gameRules.set(GameRules.SPAWN_WANDERING_TRADERS, false, null);
        gameRules.set(GameRules.SPREAD_VINES, false, null);
        gameRules.set(GameRules.FIRE_SPREAD_RADIUS_AROUND_PLAYER, 0, null);
        gameRules.set(GameRules.ADVANCE_WEATHER, false, null);
        gameRules.set(GameRules.RANDOM_TICK_SPEED, 0, null);
        return gameRules;
    }

    /**
     * One fixed plan: no extra or disabled packs, default feature flags, spectator mode, normal
     * difficulty, commands on, seed 0, no structures or bonus chest, dedicated command set,
     * function level 4, safe mode off and init mode on.
     */
    static ReplayWorldLoadPlan createReplayWorldLoadPlan() {
        return new ReplayWorldLoadPlan(
                List.of(),
                List.of(),
                true,
                "Replay",
                GameType.SPECTATOR,
                false,
                Difficulty.NORMAL,
                true,
                0L,
                false,
                false,
                Commands.CommandSelection.DEDICATED,
                4,
                false,
                true
        );
    }

    /**
     * useDefaultFeatures is true in the plan, so DEFAULT_FLAGS is the branch taken.
     */
    static WorldDataConfiguration createReplayWorldDataConfiguration() {
        ReplayWorldLoadPlan plan = createReplayWorldLoadPlan();
        return new WorldDataConfiguration(
                new DataPackConfig(plan.enabledDataPacks(), plan.disabledDataPacks()),
                plan.useDefaultFeatures() ? FeatureFlags.DEFAULT_FLAGS : FeatureFlags.VANILLA_SET
        );
    }

    static LevelSettings createReplayLevelSettings(GameRules gameRules, WorldDataConfiguration dataConfiguration) {
        ReplayWorldLoadPlan plan = createReplayWorldLoadPlan();
        return new LevelSettings(
                plan.levelName(),
                plan.gameType(),
                plan.hardcore(),
                plan.difficulty(),
                plan.allowCommands(),
                gameRules,
                dataConfiguration
        );
    }

    static WorldOptions createReplayWorldOptions() {
        ReplayWorldLoadPlan plan = createReplayWorldLoadPlan();
        return new WorldOptions(plan.seed(), plan.generateStructures(), plan.generateBonusChest());
    }

    /**
     * Packs are loaded with all permissions and the dedicated command selection taken from the
     * plan.
     */
    static WorldLoader.InitConfig createReplayInitConfig(
            PackRepository packRepository,
            WorldDataConfiguration dataConfiguration
    ) {
        ReplayWorldLoadPlan plan = createReplayWorldLoadPlan();
        WorldLoader.PackConfig packConfig = new WorldLoader.PackConfig(
                packRepository,
                dataConfiguration,
                plan.safeMode(),
                plan.initMode()
        );
        return new WorldLoader.InitConfig(
                packConfig,
                plan.commandSelection(),
                PermissionSet.ALL_PERMISSIONS
        );
    }

    static WorldLoader.DataLoadOutput<PrimaryLevelData> createReplayDataLoadOutput(
            WorldLoader.DataLoadContext context,
            LevelSettings levelSettings,
            WorldOptions worldOptions
    ) {
        // An empty, frozen LEVEL_STEM registry is the base for baking, so the overworld defined
        // below is the only dimension.
        Registry<LevelStem> dimensionRegistry = new MappedRegistry<>(Registries.LEVEL_STEM, Lifecycle.stable()).freeze();
        // getOrThrow fails if the plains biome or the overworld dimension type is absent from the
        // loaded worldgen registries.
        Holder.Reference<Biome> plainsHolder = context.datapackWorldgen().getOrThrow(Biomes.PLAINS);
        Holder.Reference<DimensionType> overworldType = context.datapackWorldgen().getOrThrow(BuiltinDimensionTypes.OVERWORLD);
        // The overworld uses EmptyLevelSource with plains, rather than a normal terrain generator.
        WorldDimensions dimensions = new WorldDimensions(Map.of(
                LevelStem.OVERWORLD,
                new LevelStem(overworldType, new EmptyLevelSource(plainsHolder))
        ));
        WorldDimensions.Complete complete = dimensions.bake(dimensionRegistry);
        PrimaryLevelData levelData = new PrimaryLevelData(
                levelSettings,
                worldOptions,
                complete.specialWorldProperty(),
                complete.lifecycle()
        );
        return new WorldLoader.DataLoadOutput<>(levelData, complete.dimensionsRegistryAccess());
    }

    static <R> R loadReplayWorld(
            PackRepository packRepository,
            WorldDataConfiguration dataConfiguration,
            LevelSettings levelSettings,
            WorldOptions worldOptions,
            WorldLoader.ResultFactory<PrimaryLevelData, R> resultFactory,
            ReplayWorldLoader<R> loader
    ) throws Exception {
        // The level settings and world options are captured by the data loader lambda and used
        // only once the loader calls it with a load context.
        WorldLoader.InitConfig initConfig = createReplayInitConfig(packRepository, dataConfiguration);
        return loader.load(
                initConfig,
                context -> createReplayDataLoadOutput(context, levelSettings, worldOptions),
                resultFactory
        );
    }

    /**
     * The order matters: game rules and data configuration must exist before the level settings
     * that wrap them.
     */
    static WorldStem loadReplayWorldStem(PackRepository packRepository) throws Exception {
        GameRules gameRules = createReplayGameRules();
        WorldDataConfiguration dataConfiguration = createReplayWorldDataConfiguration();
        LevelSettings levelSettings = createReplayLevelSettings(gameRules, dataConfiguration);
        WorldOptions worldOptions = createReplayWorldOptions();

        return loadReplayWorld(
                packRepository,
                dataConfiguration,
                levelSettings,
                worldOptions,
                (resources, life, registries, data) -> new WorldStem(resources, life, registries, data),
                (initConfig, dataLoader, resultFactory) -> Util.<WorldStem>blockUntilDone(executor -> WorldLoader.load(
                        initConfig,
                        dataLoader,
                        resultFactory,
                        Util.backgroundExecutor(),
                        executor
                )).get()
        );
    }

    /**
     * savesPath and backupsPath both sit inside root, and levelId is always "replay".
     */
    record ReplayServerWorkspace(UUID replayUuid, Path root, Path savesPath, Path backupsPath, String levelId) {
    }

    record ReplayWorldLoadPlan(
            List<String> enabledDataPacks,
            List<String> disabledDataPacks,
            boolean useDefaultFeatures,
            String levelName,
            GameType gameType,
            boolean hardcore,
            Difficulty difficulty,
            boolean allowCommands,
            long seed,
            boolean generateStructures,
            boolean generateBonusChest,
            Commands.CommandSelection commandSelection,
            int functionCompilationLevel,
            boolean safeMode,
            boolean initMode
    ) {
    }

    @FunctionalInterface
    interface TempFolderFactory {
        Path create(UUID sessionId);
    }

    @FunctionalInterface
    interface DirectoryCleaner {
        void delete(Path path) throws IOException;
    }

    @FunctionalInterface
    interface ReplayWorldLoader<R> {
        R load(
                WorldLoader.InitConfig initConfig,
                WorldLoader.WorldDataSupplier<PrimaryLevelData> dataLoader,
                WorldLoader.ResultFactory<PrimaryLevelData, R> resultFactory
        ) throws Exception;
    }

    @FunctionalInterface
    interface ReplayOpenAction {
        void run() throws Exception;
    }
}
