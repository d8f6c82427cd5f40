// Stand-in for Minecraft's ServerPlayer (host; not rebuilt): a server player with its connection, client settings, camera and tracked chunks.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;
    private final ClientInformation clientInformation;
    private Entity camera;
    private ChunkTrackingView chunkTrackingView = ChunkTrackingView.EMPTY;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile, ClientInformation clientInformation) {
        super(EntityType.PLAYER, level, gameProfile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        this.clientInformation = clientInformation;
        this.camera = this;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public ClientInformation clientInformation() {
        return clientInformation;
    }

    public Entity getCamera() {
        return camera == null ? this : camera;
    }

    public void setCamera(Entity entity) {
        // Only stores the entity, while the game also sends the client a camera packet when the
        // camera changes.
        this.camera = entity == null ? this : entity;
    }

    public boolean setGameMode(GameType gameMode) {
        // Returns whether the mode changed, but unlike the game it sends no game-event packet and
        // leaves abilities unchanged.
        return this.gameMode.changeGameModeForPlayer(gameMode);
    }

    public ChunkTrackingView getChunkTrackingView() {
        return chunkTrackingView;
    }

    public void setChunkTrackingView(ChunkTrackingView chunkTrackingView) {
        this.chunkTrackingView = chunkTrackingView;
    }

    @Override
    public void tick() {
        super.tick();
    }
}
