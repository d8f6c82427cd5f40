/*
 * Rebuilds a chunk's block-entity map when it has become inconsistent, reaching the blockEntities
 * field of ChunkAccess through reflection. repairLoadedChunks and repairLoadedChunk walk the
 * client chunk cache's storage array and pass chunks to repairIfCorrupt. For a fastutil map,
 * repairIfCorrupt compares the map's reported size with the entries readable from its key and
 * value arrays. For any other map, it probes by iterating the values and rebuilds on a
 * RuntimeException. Reflective fields are resolved once at class initialisation, and failures are
 * caught and logged under capped atomic counters rather than thrown.
 */
package com.mivefen.flashreplay.record;

import com.mivefen.flashreplay.FlashReplay;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;

public final class BlockEntityMapRepair {
    /**
     * Caps repair messages at 8 for the life of the class. The counter keeps incrementing past the
     * cap.
     */
    private static final int MAX_REPAIR_LOGS = 8;
    private static final AtomicInteger REPAIR_LOGS = new AtomicInteger();
    /**
     * Shared by logLimitedReflectionFailure (prints while below 2) and every logLimitedWarn
     * overload (prints while below 4), so calls to either use up both budgets.
     */
    private static final AtomicInteger REFLECTION_FAILURE_LOGS = new AtomicInteger();
    @Nullable
    private static final Field FASTUTIL_KEY_FIELD = resolveFastutilField("key");
    @Nullable
    private static final Field FASTUTIL_VALUE_FIELD = resolveFastutilField("value");
    @Nullable
    private static final Field CHUNK_BLOCK_ENTITIES_FIELD = resolveChunkBlockEntitiesField();

    private BlockEntityMapRepair() {
    }

    /**
     * Returns how many chunks had their map replaced. A failure mid-scan stops the loop and
     * returns the count reached so far.
     */
    public static int repairLoadedChunks(@Nullable ClientLevel level, String context) {
        if (level == null) {
            return 0;
        }

        int repaired = 0;
        try {
            ClientChunkCache cache = level.getChunkSource();
            // Empty slots in the storage array are null, and repairIfCorrupt returns false for
            // them.
            AtomicReferenceArray<LevelChunk> chunks = cache.storage.chunks;
            for (int i = 0; i < chunks.length(); i++) {
                if (repairIfCorrupt(chunks.get(i), context)) {
                    repaired++;
                }
            }
        } catch (Throwable t) {
            logLimitedWarn("Unable to scan loaded chunks for block-entity map repair during {}", context, t);
        }
        return repaired;
    }

    /**
     * Linear search by chunk coordinates. Only the first matching chunk is checked, and false is
     * returned when none is loaded.
     */
    public static boolean repairLoadedChunk(@Nullable ClientChunkCache cache, int chunkX, int chunkZ, String context) {
        if (cache == null) {
            return false;
        }

        try {
            AtomicReferenceArray<LevelChunk> chunks = cache.storage.chunks;
            for (int i = 0; i < chunks.length(); i++) {
                LevelChunk chunk = chunks.get(i);
                if (chunk != null && chunkX(chunk.getPos()) == chunkX && chunkZ(chunk.getPos()) == chunkZ) {
                    return repairIfCorrupt(chunk, context);
                }
            }
        } catch (Throwable t) {
            logLimitedWarn("Unable to inspect loaded chunk {},{} for block-entity map repair during {}", chunkX, chunkZ, context, t);
        }
        return false;
    }

    /**
     * Returns true only when the chunk's map was swapped for a rebuilt one. A null chunk, an
     * unresolved field, a non-Map value or an empty map all give false.
     */
    public static boolean repairIfCorrupt(@Nullable LevelChunk chunk, String context) {
        if (chunk == null) {
            return false;
        }

        try {
            Map<BlockPos, BlockEntity> map = blockEntityMap(chunk);
            if (map == null || map.isEmpty()) {
                return false;
            }

            if (map instanceof Object2ObjectOpenHashMap<?, ?> fastutilMap) {
                RepairSnapshot snapshot = snapshotFastutilMap(fastutilMap);
                // Example: size() reports 5 but only 3 slots hold a BlockPos key with a
                // BlockEntity value. Since 5 > 3, the map is replaced by the 3 recovered entries;
                // when the counts match, nothing changes.
                if (snapshot == null || snapshot.declaredSize() <= snapshot.recovered().size()) {
                    return false;
                }

                replaceBlockEntityMap(chunk, snapshot.recovered());
                logRepair(chunk.getPos(), context, snapshot.declaredSize(), snapshot.recovered().size());
                return true;
            }

            // Walking all values with a no-op action serves as a probe. Only when it throws is the
            // map rebuilt through forEach, keeping only pairs with non-null key and value.
            try {
                map.values().iterator().forEachRemaining(blockEntity -> {
                });
            } catch (RuntimeException e) {
                java.util.Map<BlockPos, BlockEntity> recovered = new Object2ObjectOpenHashMap<>();
                map.forEach((pos, blockEntity) -> {
                    if (pos != null && blockEntity != null) {
                        // Keys are stored through immutable(), so a mutable BlockPos changed later
                        // cannot shift entries in the new map.
                        recovered.put(pos.immutable(), blockEntity);
                    }
                });
                replaceBlockEntityMap(chunk, recovered);
                // The declared count is the old map's size(), and the recovered count is what
                // forEach could still reach.
                logRepair(chunk.getPos(), context, map.size(), recovered.size());
                return true;
            }
        } catch (Throwable t) {
            logLimitedWarn("Unable to repair block-entity map at chunk {} during {}", chunk.getPos(), context, t);
        }
        return false;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    private static Map<BlockPos, BlockEntity> blockEntityMap(LevelChunk chunk) throws IllegalAccessException {
        if (CHUNK_BLOCK_ENTITIES_FIELD == null) {
            logLimitedReflectionFailure();
            return null;
        }

        Object value = CHUNK_BLOCK_ENTITIES_FIELD.get(chunk);
        if (value instanceof Map<?, ?> map) {
            return (Map<BlockPos, BlockEntity>) map;
        }
        return null;
    }

    /**
     * Must run only after the replacement is fully built, since the chunk sees the new map as soon
     * as the field is set.
     */
    private static void replaceBlockEntityMap(LevelChunk chunk, Map<BlockPos, BlockEntity> replacement) throws IllegalAccessException {
        if (CHUNK_BLOCK_ENTITIES_FIELD == null) {
            logLimitedReflectionFailure();
            return;
        }

        CHUNK_BLOCK_ENTITIES_FIELD.set(chunk, replacement);
    }

    @Nullable
    private static RepairSnapshot snapshotFastutilMap(Object2ObjectOpenHashMap<?, ?> map) {
        if (FASTUTIL_KEY_FIELD == null || FASTUTIL_VALUE_FIELD == null) {
            logLimitedReflectionFailure();
            return null;
        }

        try {
            Object[] keys = (Object[]) FASTUTIL_KEY_FIELD.get(map);
            Object[] values = (Object[]) FASTUTIL_VALUE_FIELD.get(map);
            java.util.Map<BlockPos, BlockEntity> recovered = new Object2ObjectOpenHashMap<>();

            int length = Math.min(keys.length, values.length);
            for (int i = 0; i < length; i++) {
                Object key = keys[i];
                if (!(key instanceof BlockPos pos)) {
                    continue;
                }

                Object value = values[i];
                if (value instanceof BlockEntity blockEntity) {
                    recovered.put(pos.immutable(), blockEntity);
                }
            }

            return new RepairSnapshot(map.size(), recovered);
        } catch (Throwable t) {
            logLimitedWarn("Unable to inspect fastutil block-entity map internals", t);
            return null;
        }
    }

    @Nullable
    private static Field resolveChunkBlockEntitiesField() {
        try {
            // getDeclaredField does not search superclasses, so the lookup targets ChunkAccess,
            // where blockEntities is declared, rather than LevelChunk.
            Field field = ChunkAccess.class.getDeclaredField("blockEntities");
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    @Nullable
    private static Field resolveFastutilField(String name) {
        try {
            Field field = Object2ObjectOpenHashMap.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    private static void logRepair(ChunkPos pos, String context, int declaredSize, int recoveredSize) {
        // getAndIncrement gives each concurrent caller a distinct count, so at most 8 messages
        // pass the check.
        int count = REPAIR_LOGS.getAndIncrement();
        if (count < MAX_REPAIR_LOGS) {
            FlashReplay.LOGGER.warn(
                    "Repaired corrupted block-entity map at chunk {},{} during {} (declared={}, recovered={})",
                    chunkX(pos),
                    chunkZ(pos),
                    context,
                    declaredSize,
                    recoveredSize
            );
        }
    }

    private static int chunkX(ChunkPos pos) {
        return pos.x;
    }

    private static int chunkZ(ChunkPos pos) {
        return pos.z;
    }

    private static void logLimitedReflectionFailure() {
        int count = REFLECTION_FAILURE_LOGS.getAndIncrement();
        // Printed at most twice, and fewer if logLimitedWarn calls have already advanced the
        // shared counter.
        if (count < 2) {
            FlashReplay.LOGGER.warn("Cannot access block-entity map internals; block-entity map repair disabled");
        }
    }

    private static void logLimitedWarn(String message, Object arg, Throwable t) {
        int count = REFLECTION_FAILURE_LOGS.getAndIncrement();
        if (count < 4) {
            FlashReplay.LOGGER.warn(message, arg, t);
        }
    }

    private static void logLimitedWarn(String message, Object arg1, Object arg2, Throwable t) {
        int count = REFLECTION_FAILURE_LOGS.getAndIncrement();
        if (count < 4) {
            FlashReplay.LOGGER.warn(message, arg1, arg2, t);
        }
    }

    private static void logLimitedWarn(String message, Object arg1, Object arg2, Object arg3, Throwable t) {
        int count = REFLECTION_FAILURE_LOGS.getAndIncrement();
        if (count < 4) {
            FlashReplay.LOGGER.warn(message, arg1, arg2, arg3, t);
        }
    }

    private static void logLimitedWarn(String message, Throwable t) {
        int count = REFLECTION_FAILURE_LOGS.getAndIncrement();
        if (count < 4) {
            FlashReplay.LOGGER.warn(message, t);
        }
    }

    /**
     * declaredSize comes from the map's size(); recovered holds the pairs readable from its
     * arrays.
     */
    private record RepairSnapshot(int declaredSize, java.util.Map<BlockPos, BlockEntity> recovered) {
    }
}
