// Stand-in for Minecraft's LevelChunk (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.level.chunk;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk extends ChunkAccess {
    private final Level level;
    private Supplier<FullChunkStatus> fullStatus;
    private boolean loaded;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level);
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    @Override
    public ChunkStatus getPersistedStatus() {
        return ChunkStatus.FULL;
    }

    public void setFullStatus(Supplier<FullChunkStatus> fullStatus) {
        this.fullStatus = fullStatus;
    }

    public void runPostLoad() {
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void registerAllBlockEntitiesAfterLevelLoad() {
        blockEntities.values().forEach(blockEntity -> blockEntity.setLevel(level));
    }

    /** Biomes are not modelled by this stand-in. */
    public void replaceBiomes(FriendlyByteBuf buffer) {
    }

    public void registerTickContainerInLevel(ServerLevel level) {
    }

    /** Section and block-entity data are not modelled by this stand-in: the old block entities are dropped, as the game does before reading the new ones. */
    public void replaceWithPacketData(FriendlyByteBuf buffer, Map<Heightmap.Types, long[]> heightmaps,
                                      Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> blockEntities) {
        this.blockEntities.clear();
    }
}
