// Stand-in for Minecraft's ClientLevel (host; not rebuilt): the client's world; entities are kept by the Level stand-in.
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.WritableLevelData;

import java.util.ArrayList;
import java.util.List;

public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource;
    private final ClientPacketListener connection;

    public ClientLevel(ClientPacketListener connection, ClientLevelData levelData, ResourceKey<Level> dimension,
                       RegistryAccess registryAccess, int viewDistance) {
        super(levelData, dimension, registryAccess, true);
        this.connection = connection;
        this.chunkSource = new ClientChunkCache(this, viewDistance);
    }

    /** Adds an entity as an add-entity packet would. */
    public void addEntity(Entity entity) {
        this.addFreshEntity(entity);
    }

    /** One client tick of an entity that rides nothing, then of its passengers. */
    public void tickNonPassenger(Entity entity) {
        entity.setOldPosAndRot();
        entity.tick();
        for (Entity passenger : entity.getPassengers()) {
            this.tickPassenger(entity, passenger);
        }
    }

    private void tickPassenger(Entity vehicle, Entity passenger) {
        // A passenger that is removed or rides another vehicle is only skipped here; Minecraft's
        // ClientLevel also makes it stop riding.
        if (passenger.isRemoved() || passenger.getVehicle() != vehicle) {
            return;
        }
        passenger.setOldPosAndRot();
        // Calls tick, where Minecraft calls rideTick, which also moves the passenger along with
        // its vehicle.
        passenger.tick();
        for (Entity next : passenger.getPassengers()) {
            this.tickPassenger(passenger, next);
        }
    }

    public Iterable<Entity> entitiesForRendering() { return this.getEntities().getAll(); }

    @Override
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        for (Entity entity : this.getEntities().getAll()) {
            if (entity instanceof AbstractClientPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    @Override
    public ClientChunkCache getChunkSource() { return this.chunkSource; }

    public ClientPacketListener getConnection() { return this.connection; }

    @Override
    public ClientLevelData getLevelData() { return (ClientLevelData) super.getLevelData(); }

    /**
     * Always 3 here; Minecraft returns the simulation distance the server sent.
     */
    public int getServerSimulationDistance() { return 3; }

    public static class ClientLevelData implements WritableLevelData {
        private final boolean hardcore;
        // Private in the game; the mod's access transformer opens it.
        public final boolean isFlat;
        private boolean raining;
        private long gameTime;
        private long dayTime;
        private RespawnData respawnData = RespawnData.of(Level.OVERWORLD, BlockPos.ZERO, 0.0F, 0.0F);

        public ClientLevelData(Difficulty difficulty, boolean hardcore, boolean isFlat) {
            this.hardcore = hardcore;
            this.isFlat = isFlat;
        }

        public boolean isHardcore() { return this.hardcore; }
        @Override public boolean isRaining() { return this.raining; }
        @Override public void setRaining(boolean raining) { this.raining = raining; }
        @Override public long getGameTime() { return this.gameTime; }
        @Override public long getDayTime() { return this.dayTime; }
        @Override public RespawnData getRespawnData() { return this.respawnData; }
        @Override public void setRespawnData(RespawnData respawnData) { this.respawnData = respawnData; }
    }
}
