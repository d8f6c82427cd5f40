// Stand-in for Minecraft's ServerLevel (host; not rebuilt): a server world with its players, chunk cache and game rules; it simulates nothing.
package net.minecraft.server.level;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.ServerLevelData;

import org.jetbrains.annotations.Nullable;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerLevelData serverLevelData;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final GameRules gameRules = new GameRules(FeatureFlags.DEFAULT_FLAGS);
    private final ServerChunkCache chunkSource;
    public boolean noSave;

    public ServerLevel(MinecraftServer server, ServerLevelData levelData, ResourceKey<Level> dimension) {
        super(levelData, dimension, server.registryAccess(), false);
        this.server = server;
        this.serverLevelData = levelData;
        this.chunkSource = new ServerChunkCache(this);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public List<ServerPlayer> players() {
        return players;
    }

    /** Adds a joining player to this level; as in the game, it takes the place of an entity with its UUID. */
    public void addNewPlayer(ServerPlayer player) {
        Entity duplicate = getEntity(player.getUUID());
        if (duplicate instanceof ServerPlayer duplicatePlayer) {
            removePlayerImmediately(duplicatePlayer);
        }
        if (duplicate != null) {
            duplicate.discard();
        }
        players.add(player);
        addFreshEntity(player);
    }

    /** Adds the entity and, as the game's entity tracking does at once, shows it to the players (all of them here). */
    @Override
    public boolean addFreshEntity(Entity entity) {
        super.addFreshEntity(entity);
        chunkSource.broadcast(entity, new ClientboundAddEntityPacket(entity.getId(), entity.getUUID(), entity.getX(), entity.getY(),
                entity.getZ(), entity.getXRot(), entity.getYRot(), entity.getType(), 0, entity.getDeltaMovement(), entity.getYHeadRot()));
        return true;
    }

    public void removePlayerImmediately(ServerPlayer player) {
        players.remove(player);
    }

    @Nullable
    public Entity getEntity(UUID uuid) {
        return getEntities().get(uuid);
    }

    public Iterable<Entity> getAllEntities() {
        return getEntities().getAll();
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public void setDayTime(long time) {
        super.setDayTime(time);
        serverLevelData.setDayTime(time);
    }

    /** No world is simulated: ticking does nothing. */
    public void tick(BooleanSupplier hasTimeLeft) {
    }
}
