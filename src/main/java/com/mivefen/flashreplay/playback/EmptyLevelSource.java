/*
 * Chunk generator that makes no terrain: carving, surface building, mob spawning and noise filling
 * do nothing, and height queries answer with the level's minimum Y. Its only state is the biome
 * holder, which seeds a fixed biome source and is the sole field the codec stores.
 */
package com.mivefen.flashreplay.playback;

import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * Generator of the replay world: every chunk is empty air in one biome until the recording sends
 * the real one.
 */
public class EmptyLevelSource extends ChunkGenerator {
    /**
     * Stored as one biome field; decoding builds a new generator from that holder and encoding
     * reads it back from the field.
     */
    public static final MapCodec<EmptyLevelSource> CODEC = Biome.CODEC.fieldOf("biome")
            .xmap(EmptyLevelSource::new, generator -> generator.biome);

    private final Holder<Biome> biome;

    public EmptyLevelSource(Holder<Biome> biome) {
        // A fixed biome source reports this one biome at every position.
        super(new FixedBiomeSource(biome));
        this.biome = biome;
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    @Override
    public void applyCarvers(WorldGenRegion level, long seed, RandomState random, BiomeManager biomeManager,
                             StructureManager structureManager, ChunkAccess chunk) {
    }

    @Override
    public void buildSurface(WorldGenRegion level, StructureManager structureManager, RandomState random, ChunkAccess chunk) {
    }

    @Override
    public void spawnOriginalMobs(WorldGenRegion level) {
    }

    @Override
    public int getGenDepth() {
        // 384 blocks of generation depth; from the minimum Y of -64 that reaches up to Y 320.
        return 384;
    }

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState,
                                                        StructureManager structureManager, ChunkAccess chunk) {
        // Completes at once with the chunk untouched, so it stays all air.
        return CompletableFuture.completedFuture(chunk);
    }

    @Override
    public int getSeaLevel() {
        // One block above the minimum Y, so sea level sits at the very bottom of the world.
        return -63;
    }

    @Override
    public int getMinY() {
        return -64;
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        // Uses the asking level's own minimum rather than the -64 from getMinY, so the base height
        // always lies at that level's floor.
        return level.getMinY();
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
        // An empty state array gives a column with no blocks, starting at the level's minimum Y.
        return new NoiseColumn(level.getMinY(), new BlockState[0]);
    }

    @Override
    public void addDebugScreenInfo(List<String> info, RandomState random, BlockPos pos) {
    }
}
