// Stand-in for Minecraft's Level (host; not rebuilt): only the members FlashReplay calls. It keeps the
// entities added to it, its blocks by position, weather, time and border; no world simulation.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.WritableLevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.core.Direction;

/**
 * Keeps blocks, block entities, map data and entities in plain maps, with a fixed build range, sea
 * level and feature set; weather and day time are simple fields.
 */
public abstract class Level implements LevelHeightAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));

    private final WritableLevelData levelData;
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final boolean isClientSide;
    private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    private final Map<BlockPos, BlockState> blockStates = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<MapId, MapItemSavedData> mapData = new HashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final BiomeManager biomeManager = new BiomeManager(0L);
    private final Scoreboard scoreboard = new Scoreboard();
    private final TickRateManager tickRateManager = new TickRateManager();
    private float rainLevel;
    private float thunderLevel;
    private long dayTime;

    protected Level(WritableLevelData levelData, ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean isClientSide) {
        this.levelData = levelData;
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.isClientSide = isClientSide;
    }

    public abstract ChunkSource getChunkSource();

    public MinecraftServer getServer() {
        return null;
    }

    public LevelLightEngine getLightEngine() {
        return getChunkSource().getLightEngine();
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public <T> HolderLookup.RegistryLookup<T> holderLookup(ResourceKey<? extends Registry<? extends T>> registryKey) {
        return registryAccess.lookupOrThrow(registryKey);
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public LevelData getLevelData() {
        return levelData;
    }

    public FeatureFlagSet enabledFeatures() {
        return FeatureFlags.DEFAULT_FLAGS;
    }

    public TickRateManager tickRateManager() {
        return tickRateManager;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    /** The dimension type named as the dimension is, as the game's own dimensions have. */
    public Holder<DimensionType> dimensionTypeRegistration() {
        return registryAccess.lookupOrThrow(Registries.DIMENSION_TYPE)
                .getOrThrow(ResourceKey.create(Registries.DIMENSION_TYPE, dimension.identifier()));
    }

    public BiomeManager getBiomeManager() {
        return biomeManager;
    }

    public boolean isDebug() {
        return false;
    }

    public int getSeaLevel() {
        return 63;
    }

    /**
     * The build range is fixed to -64 up to 320 (-64 + 384) here; the game's Level takes both from
     * its dimension type.
     */
    @Override
    public int getMinY() {
        return -64;
    }

    @Override
    public int getHeight() {
        return 384;
    }

    /**
     * Reads the level data's flag; the game's Level instead reports rain once the rain level
     * passes 0.2.
     */
    public boolean isRaining() {
        return levelData.isRaining();
    }

    public long getGameTime() {
        return levelData.getGameTime();
    }

    /**
     * Day time lives in a field of its own here, while the game's Level reads and writes it
     * through its level data.
     */
    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /**
     * Returns the current value whatever the partial tick; the game blends the previous and
     * current rain level by it.
     */
    public float getRainLevel(float partialTick) {
        return rainLevel;
    }

    public void setRainLevel(float rainLevel) {
        this.rainLevel = Math.clamp(rainLevel, 0.0F, 1.0F);
    }

    public float getThunderLevel(float partialTick) {
        return thunderLevel * getRainLevel(partialTick);
    }

    public void setThunderLevel(float thunderLevel) {
        this.thunderLevel = Math.clamp(thunderLevel, 0.0F, 1.0F);
    }

    public void setRespawnData(LevelData.RespawnData respawnData) {
        levelData.setRespawnData(respawnData);
    }

    public MapItemSavedData getMapData(MapId mapId) {
        return mapData.get(mapId);
    }

    public void setMapData(MapId mapId, MapItemSavedData data) {
        mapData.put(mapId, data);
    }

    public BlockState getBlockState(BlockPos pos) {
        return blockStates.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /**
     * Flags are ignored: no neighbour updates, light changes or client sync happen, and any block
     * entity at the spot is removed on each change.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockPos key = pos.immutable();
        if (getBlockState(key) == state) {
            return false;
        }
        blockEntities.remove(key);
        if (state.isAir()) {
            blockStates.remove(key);
        } else {
            blockStates.put(key, state);
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    /**
     * Never drops items or plays effects, whatever dropBlock says; it only turns a non-air block
     * into air.
     */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker, int recursionLeft) {
        return !getBlockState(pos).isAir() && setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /**
     * Walks the blocks the segment crosses, in order, and stops at the first that is not air. This
     * stand-in has no block shapes: such a block fills its whole cube, entered through the face hit.
     */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        double[] start = {from.x, from.y, from.z};
        double[] delta = {to.x - from.x, to.y - from.y, to.z - from.z};
        int[] cell = {(int) Math.floor(from.x), (int) Math.floor(from.y), (int) Math.floor(from.z)};
        int[] step = new int[3];
        double[] next = new double[3];
        double[] across = new double[3];
        for (int axis = 0; axis < 3; axis++) {
            step[axis] = delta[axis] > 0 ? 1 : delta[axis] < 0 ? -1 : 0;
            across[axis] = step[axis] == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / delta[axis]);
            double boundary = step[axis] > 0 ? cell[axis] + 1 : cell[axis];
            next[axis] = step[axis] == 0 ? Double.POSITIVE_INFINITY : (boundary - start[axis]) / delta[axis];
        }
        Direction face = Direction.UP;
        double t = 0.0;
        while (t <= 1.0) {
            BlockPos pos = new BlockPos(cell[0], cell[1], cell[2]);
            if (!getBlockState(pos).isAir()) {
                return new BlockHitResult(from.lerp(to, t), face, pos, false);
            }
            int axis = next[0] < next[1] ? (next[0] < next[2] ? 0 : 2) : (next[1] < next[2] ? 1 : 2);
            t = next[axis];
            next[axis] += across[axis];
            cell[axis] += step[axis];
            face = ENTRY_FACES[axis][step[axis] > 0 ? 0 : 1];
        }
        return BlockHitResult.miss(to, face, BlockPos.containing(to.x, to.y, to.z));
    }

    /** Per axis, the face a block is entered through when moving in the positive and in the negative direction. */
    private static final Direction[][] ENTRY_FACES = {
            {Direction.WEST, Direction.EAST}, {Direction.DOWN, Direction.UP}, {Direction.NORTH, Direction.SOUTH}};

    /**
     * Always succeeds and replaces any entity with the same id, where the game refuses an entity
     * whose UUID is already present.
     */
    public boolean addFreshEntity(Entity entity) {
        entitiesById.put(entity.getId(), entity);
        return true;
    }

    public Entity getEntity(int id) {
        Entity entity = entitiesById.get(id);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    public LevelEntityGetter<Entity> getEntities() {
        return new LevelEntityGetter<>() {
            @Override
            public Entity get(int id) {
                return getEntity(id);
            }

            @Override
            public Entity get(UUID uuid) {
                for (Entity entity : getAll()) {
                    if (entity.getUUID().equals(uuid)) {
                        return entity;
                    }
                }
                return null;
            }

            @Override
            public Iterable<Entity> getAll() {
                return entitiesById.values().stream().filter(entity -> !entity.isRemoved()).toList();
            }
        };
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : getEntities().getAll()) {
            if (entity != except && intersects(entity.getBoundingBox(), box) && filter.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : getEntities().getAll()) {
            T cast = test.tryCast(entity);
            if (cast != null && intersects(entity.getBoundingBox(), box) && filter.test(cast)) {
                found.add(cast);
            }
        }
        return found;
    }

    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : getEntities().getAll()) {
            if (entity instanceof Player player) {
                players.add(player);
            }
        }
        return players;
    }

    public Player getPlayerByUUID(UUID uuid) {
        for (Player player : players()) {
            if (player.getUUID().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    /**
     * Boxes that only touch count as intersecting here; the game's AABB test uses strict
     * comparisons.
     */
    private static boolean intersects(AABB a, AABB b) {
        return a.minX <= b.maxX && a.maxX >= b.minX && a.minY <= b.maxY && a.maxY >= b.minY && a.minZ <= b.maxZ && a.maxZ >= b.minZ;
    }
}
